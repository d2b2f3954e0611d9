// Stand-in for the app's backend, for runs and tests on this machine: programme guides generated
// for the asked day from each channel's small programme list in data/guide.json ({"slot": minutes,
// "names": [...]}, names rotating by day), in the app's zone (GMT+8, LiveEpg/EduEpg).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

final class Guide {

    static final ZoneId ZONE = ZoneId.of("GMT+8");

    private Guide() {
    }

    /** A day as the app asks for it (yyyy-MM-dd or yyyyMMdd); today in GMT+8 when empty; null when unreadable. */
    static LocalDate day(String text) {
        try {
            if (text == null || text.isEmpty()) {
                return LocalDate.ofInstant(Instant.ofEpochMilli(Backend.now()), ZONE);
            }
            String digits = text.replace("-", "");
            return LocalDate.parse(digits.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (Exception e) {
            return null;
        }
    }

    private static String hm(int minutes) {
        return String.format("%02d:%02d", minutes / 60 % 24, minutes % 60);
    }

    /** The day's programmes of one channel as LiveEpg JSON; null when the channel has no guide. */
    static JsonArray programmes(JsonObject guide, String channelId, LocalDate day) {
        JsonElement e = guide.get(channelId);
        if (e == null || !e.isJsonObject()) {
            return null;
        }
        JsonObject spec = e.getAsJsonObject();
        int slot = Math.max(5, spec.get("slot").getAsInt());
        JsonArray names = spec.getAsJsonArray("names");
        JsonArray list = new JsonArray();
        long dayIndex = day.toEpochDay();
        for (int start = 0, i = 0; start < 24 * 60; start += slot, i++) {
            JsonObject epg = new JsonObject();
            epg.addProperty("date", day.toString());
            epg.addProperty("start_time", hm(start));
            epg.addProperty("end_time", hm(Math.min(start + slot, 24 * 60)));
            epg.addProperty("name", names.get((int) ((i + dayIndex) % names.size())).getAsString());
            list.add(epg);
        }
        return list;
    }

    /** ChannelEpgList JSON: channel_id, epg_time, epg_list. */
    static JsonObject channelList(JsonObject guide, String channelId, LocalDate day) {
        JsonArray list = programmes(guide, channelId, day);
        if (list == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        json.addProperty("channel_id", channelId);
        json.addProperty("epg_time", day.toString());
        json.add("epg_list", list);
        return json;
    }

    /**
     * EduChannel JSON for an education source: source_id and its lessons with "yyyy-MM-dd HH:mm"
     * times and the play URL (none for the breaks, "课间休息").
     */
    static JsonObject eduChannel(JsonObject guide, String sourceId, LocalDate day) {
        JsonArray programmes = programmes(guide, sourceId, day);
        if (programmes == null) {
            return null;
        }
        String playUrl = guide.getAsJsonObject(sourceId).get("playUrl").getAsString();
        JsonArray list = new JsonArray();
        for (JsonElement p : programmes) {
            JsonObject epg = p.getAsJsonObject();
            String end = epg.get("end_time").getAsString();
            String endDay = "00:00".equals(end) ? day.plusDays(1).toString() : day.toString();
            JsonObject lesson = new JsonObject();
            lesson.addProperty("startTime", day + " " + epg.get("start_time").getAsString());
            lesson.addProperty("endTime", endDay + " " + end);
            lesson.add("name", epg.get("name"));
            lesson.addProperty("playUrl", "课间休息".equals(epg.get("name").getAsString()) ? "" : playUrl);
            list.add(lesson);
        }
        JsonObject json = new JsonObject();
        json.addProperty("source_id", sourceId);
        json.add("list", list);
        return json;
    }
}
