/*
 * Splits a URL string into public fields: scheme, user and password, host and port, path segments,
 * query pairs and the text after '#'. parseUrl removes pieces from the right end inward (fragment,
 * then query, path and auth), so each later search runs only on what is left, and the host parse
 * gets the remainder. The helpers only overwrite the fields for parts that are present, so a
 * reused instance keeps older values for absent parts.
 */
package com.cyviria.ppcore;

import android.text.TextUtils;

public class Url2 {
	public class Query {
		public String Name;
		public String Value;
	}

	public String Comment;
	public String Host;
	public String Pass;
	public String[] PathList = new String[0];
	public short Port;
	public String Proto;
	public Query[] QueryList = new Query[0];
	public String User;
	public String queryString;

	public static String parseUri(String url) {
		String path;
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		int index = url.indexOf("://");
		if (index == -1) {
			path = null;
		} else {
			int pathStart = url.indexOf("/", index + 3);
			int queryStart = url.indexOf("?");
			if (pathStart == -1) {
				path = "/";
			} else if (queryStart > pathStart) {
				path = url.substring(pathStart, queryStart);
			} else {
				path = url.substring(pathStart);
			}
		}

		return path;
	}

	public String getQuery(String key) {
		// The first matching name wins; Value is null for a pair like "k=" or "k".
		for (Query query : this.QueryList) {
			if (query.Name.equals(key)) {
				return query.Value;
			}
		}
		return null;
	}

	public void parseAuth(String auth) {
		String[] parts = auth.split(":");
		this.User = parts[0];
		if (parts.length > 1) {
			this.Pass = parts[1];
		}
	}

	public void parseHost(String host) {
		String[] parts = host.split(":");
		this.Host = parts[0];
		if (parts.length > 1) {
			this.Port = Short.parseShort(parts[1]);
		}
	}

	public void parsePath(String path) {
		this.PathList = path.split("/");
	}

	public void parseQuery(String queryText) {
		// Each pair is split on '=' and only its first two pieces are kept, so "a=b=c" gives Value
		// "b".
		String[] pairs = queryText.split("&");
		this.QueryList = new Query[pairs.length];

		int index = 0;
		while (index < pairs.length) {
			String[] pair = pairs[index].split("=");
			Query query = new Query();
			this.QueryList[index] = query;
			query.Name = pair[0];
			if (pair.length > 1) {
				query.Value = pair[1];
			}

			index++;
		}
	}

	public boolean parseUrl(String url) {
		String rest;
		boolean valid = true;
		int index = url.indexOf("://");

		if (index == -1) {
			valid = false;
		} else {
			this.Proto = url.substring(0, index);
			rest = url.substring(index + 3);
			int pos = rest.indexOf("#");
			if (pos != -1) {
				this.Comment = rest.substring(pos + 1);
				rest = rest.substring(0, pos);
			}

			pos = rest.indexOf("?");
			if (pos != -1) {
				parseQuery(rest.substring(pos + 1));
				rest = rest.substring(0, pos);
			}

			pos = rest.indexOf("/");
			if (pos != -1) {
				parsePath(rest.substring(pos + 1));
				rest = rest.substring(0, pos);
			}

			pos = rest.indexOf("@");
			if (pos != -1) {
				parseAuth(rest.substring(0, pos));
				rest = rest.substring(pos + 1);
			}
			parseHost(rest);
		}

		return valid;
	}

	public void parseUrl2(String url) {
		int index = url.indexOf("#");
		if (index != -1) {
			this.Comment = url.substring(index + 1);
			url = url.substring(0, index);
		}

		index = url.indexOf("?");
		if (index != -1) {
			parseQuery(url.substring(index + 1));
			url = url.substring(0, index);
		}

		index = url.indexOf("/");
		if (index != -1) {
			parsePath(url.substring(index + 1));
			url.substring(0, index);
		}
	}
}
