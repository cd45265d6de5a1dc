package backend;

import com.google.gson.JsonObject;

/**
 * Stands in for the OpenStreetMap reverse geocoder (GET /reverse?lat=..&lon=..&format=json...): answers
 * with the nearest city of a small table, in the reply shape of the geocoder ("address" holding "city").
 */
class GeoApi {

    private static final Object[][] CITIES = {
            {"北京市", "北京市", 39.9042, 116.4074}, {"上海市", "上海市", 31.2304, 121.4737},
            {"广州市", "广东省", 23.1291, 113.2644}, {"深圳市", "广东省", 22.5431, 114.0579},
            {"杭州市", "浙江省", 30.2741, 120.1551}, {"南京市", "江苏省", 32.0603, 118.7969},
            {"成都市", "四川省", 30.5728, 104.0668}, {"武汉市", "湖北省", 30.5928, 114.3055},
            {"西安市", "陕西省", 34.3416, 108.9398}, {"重庆市", "重庆市", 29.5630, 106.5516},
            {"天津市", "天津市", 39.3434, 117.3616}, {"苏州市", "江苏省", 31.2989, 120.5853},
    };
    /** Farther than this from every city of the table, the point is not geocoded. */
    private static final double MAX_KM = 300;

    /** HTTP status and body for the query string of a reverse call. */
    static Object[] reverse(String query) {
        Double lat = null, lon = null;
        for (String kv : query == null ? new String[0] : query.split("&")) {
            String[] p = kv.split("=", 2);
            try {
                if (p[0].equals("lat")) lat = Double.parseDouble(p[1]);
                if (p[0].equals("lon")) lon = Double.parseDouble(p[1]);
            } catch (RuntimeException ignored) {
            }
        }
        JsonObject o = new JsonObject();
        if (lat == null || lon == null) {
            o.addProperty("error", "Parameter 'lat' and 'lon' must be numbers");
            return new Object[]{400, o.toString()};
        }
        Object[] best = null;
        double bestKm = Double.MAX_VALUE;
        for (Object[] c : CITIES) {
            double km = User.km(lat, lon, (double) c[2], (double) c[3]);
            if (km < bestKm) {
                bestKm = km;
                best = c;
            }
        }
        if (bestKm > MAX_KM) {
            o.addProperty("error", "Unable to geocode");
            return new Object[]{200, o.toString()};
        }
        JsonObject address = new JsonObject();
        address.addProperty("city", (String) best[0]);
        address.addProperty("state", (String) best[1]);
        address.addProperty("country", "中国");
        address.addProperty("country_code", "cn");
        o.addProperty("lat", String.valueOf(lat));
        o.addProperty("lon", String.valueOf(lon));
        o.addProperty("display_name", best[0] + ", " + best[1] + ", 中国");
        o.add("address", address);
        return new Object[]{200, o.toString()};
    }
}
