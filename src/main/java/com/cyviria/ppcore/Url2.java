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

	public static String parseUri(String u) {
		String str;
		if (TextUtils.isEmpty(u)) {
			return null;
		}

		int index = u.indexOf("://");
		if (index == -1) {
			str = null;
		} else {
			int index2 = u.indexOf("/", index + 3);
			int index3 = u.indexOf("?");
			if (index2 == -1) {
				str = "/";
			} else if (index3 > index2) {
				str = u.substring(index2, index3);
			} else {
				str = u.substring(index2);
			}
		}

		return str;
	}

	/**
	 * The first matching name wins; the result is null when the name is absent or its pair had no
	 * '='.
	 */
	public String getQuery(String key) {
		for (Query query : this.QueryList) {
			if (query.Name.equals(key)) {
				return query.Value;
			}
		}
		return null;
	}

	public void parseAuth(String auth) {
		String[] vs = auth.split(":");
		this.User = vs[0];
		if (vs.length > 1) {
			this.Pass = vs[1];
		}
	}

	public void parseHost(String str) {
		String[] vs = str.split(":");
		this.Host = vs[0];
		if (vs.length > 1) {
			this.Port = Short.parseShort(vs[1]);
		}
	}

	public void parsePath(String str) {
		this.PathList = str.split("/");
	}

	public void parseQuery(String str) {
		String[] vs = str.split("&");
		this.QueryList = new Query[vs.length];

		int index = 0;
		while (index < vs.length) {
			// A piece without '=' leaves Value null, and text after a second '=' is dropped.
			String[] vs2 = vs[index].split("=");
			Query query = new Query();
			this.QueryList[index] = query;
			query.Name = vs2[0];
			if (vs2.length > 1) {
				query.Value = vs2[1];
			}

			index++;
		}
	}

	public boolean parseUrl(String str) {
		String str2;
		boolean b = true;
		int index = str.indexOf("://");

		if (index == -1) {
			b = false;
		} else {
			this.Proto = str.substring(0, index);
			str2 = str.substring(index + 3);
			// Fragment, then query, then path are cut off before auth and host, so a '?', '/' or
			// '@' in a later part never reaches parseHost.
			int index2 = str2.indexOf("#");
			if (index2 != -1) {
				this.Comment = str2.substring(index2 + 1);
				str2 = str2.substring(0, index2);
			}

			index2 = str2.indexOf("?");
			if (index2 != -1) {
				parseQuery(str2.substring(index2 + 1));
				str2 = str2.substring(0, index2);
			}

			// The leading slash is dropped, so "h/a/b" gives PathList {"a", "b"}.
			index2 = str2.indexOf("/");
			if (index2 != -1) {
				parsePath(str2.substring(index2 + 1));
				str2 = str2.substring(0, index2);
			}

			index2 = str2.indexOf("@");
			if (index2 != -1) {
				parseAuth(str2.substring(0, index2));
				str2 = str2.substring(index2 + 1);
			}
			parseHost(str2);
		}

		return b;
	}

	public void parseUrl2(String str) {
		int index = str.indexOf("#");
		if (index != -1) {
			this.Comment = str.substring(index + 1);
			str = str.substring(0, index);
		}

		index = str.indexOf("?");
		if (index != -1) {
			parseQuery(str.substring(index + 1));
			str = str.substring(0, index);
		}

		index = str.indexOf("/");
		if (index != -1) {
			parsePath(str.substring(index + 1));
			str.substring(0, index);
		}
	}
}
