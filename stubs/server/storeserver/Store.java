/*
 * Answers the store client's requests from tab-separated tables and a properties file, all read
 * from one directory when the object is built, and keeps comments, my-apps lists, download and
 * install counts, orders and logs in memory only. api picks a builder by the request's "method"
 * parameter and returns an ordered map to be written as JSON, or an HTML string; most lists go
 * through page, which cuts them by startIndex and returnNum. get serves the other paths: the news
 * version, HTML pages, and generated PNG, APK and audio files. Orders tie the calls together: a
 * download order from app.getNewDownUrl, once finished by app.downCompleted, raises the app's
 * count in the free ranking. An unpaid music order from music.getPayOrder, once reported through
 * music.addMusicOrder, lets the device or account download that priced track.
 */
package storeserver;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The store server's data and methods: the catalogue, music and accounts of stubs/data, and what
 * requests store (comments, download and music orders, download counts, my-apps lists, logs). Each
 * API method answers the JSON object the app's parser for it reads. Purchases stay unpaid: a
 * priced track counts as paid only once the client reports its order through music.addMusicOrder.
 */
final class Store {

    static final String STORE = "http://m.store.example";
    static final String SHOP = "http://m.shop.example";
    static final String MUSIC = "http://m.musicstore.example";

    private static final String ANONYMOUS = "匿名用户";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Path dir;
    private final List<Map<String, String>> apps;
    private final List<Map<String, String>> categories;
    private final List<Map<String, String>> zones;
    private final List<Map<String, String>> banners;
    private final List<Map<String, String>> ads;
    private final List<Map<String, String>> albumCategories;
    private final List<Map<String, String>> albums;
    private final List<Map<String, String>> tracks;
    private final List<Map<String, String>> accounts;
    private final List<Map<String, String>> messages;
    private final Properties settings = new Properties();
    private final Map<String, String> platforms = new LinkedHashMap<String, String>();
    private final Map<String, String> channels = new LinkedHashMap<String, String>();

    private final Map<String, List<Map<String, Object>>> comments = new HashMap<String, List<Map<String, Object>>>();
    private final Map<String, Set<String>> myApps = new HashMap<String, Set<String>>();
    private final Map<String, Integer> downloads = new HashMap<String, Integer>();
    private final Map<String, Integer> installs = new HashMap<String, Integer>();
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private final Map<Integer, String> channelChanges = new HashMap<Integer, String>();
    private final List<Map<String, String>> logs = new ArrayList<Map<String, String>>();
    private int lastOrderId = 100000;
    private int lastAccountId = 1900;

    /** A download order (app or track) or a music order (a track bought or taken free). */
    private static final class Order {
        final String id;
        final String contentId;
        final String imei;
        final boolean music;
        final boolean download;
        String account = "";
        String time = "";
        boolean done;

        Order(String id, String contentId, String imei, boolean music, boolean download) {
            this.id = id;
            this.contentId = contentId;
            this.imei = String.valueOf(imei);
            this.music = music;
            this.download = download;
        }
    }

    Store(Path dir) throws IOException {
        this.dir = dir;
        apps = table("apps.tsv");
        categories = table("categories.tsv");
        zones = table("zones.tsv");
        banners = table("banners.tsv");
        ads = table("ads.tsv");
        albumCategories = table("albumcategories.tsv");
        albums = table("albums.tsv");
        tracks = table("tracks.tsv");
        accounts = table("accounts.tsv");
        messages = table("messages.tsv");
        try (Reader reader = Files.newBufferedReader(dir.resolve("store.properties"))) {
            settings.load(reader);
        }
        for (String platform : split(settings.getProperty("platforms"), ";")) {
            platforms.put(platform.substring(0, platform.indexOf(' ')), platform.substring(platform.indexOf(' ') + 1));
        }
        for (String channel : split(settings.getProperty("channels"), ";")) {
            channels.put(channel.substring(0, channel.indexOf(' ')), channel.substring(channel.indexOf(' ') + 1));
        }
        for (Map<String, String> comment : table("comments.tsv")) {
            comments(comment.get("AppId")).add(map("UserName", comment.get("UserName"),
                    "Comment", comment.get("Comment"), "Grade", number(comment.get("Grade")),
                    "AddTime", comment.get("AddTime")));
        }
        for (Map<String, String> account : accounts) {
            myApps(account.get("SonySelectID")).addAll(split(account.get("MyApps"), "\\|"));
        }
        for (Map<String, String> app : apps) {
            downloads.put(app.get("Id"), number(app.get("Downloads")));
        }
    }

    /** A tab-separated table: '#' lines are comments, the first other line names the columns. */
    private List<Map<String, String>> table(String name) throws IOException {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        String[] columns = null;
        for (String line : Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            if (columns == null) {
                columns = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (int i = 0; i < columns.length; i++) {
                row.put(columns[i], i < cells.length ? cells[i] : "");
            }
            rows.add(row);
        }
        return rows;
    }

    /** Answers one request of /ServerApi.ashx: a JSON object (Map) or, for the web pages, HTML. */
    synchronized Object api(Map<String, String> p) {
        String method = p.getOrDefault("method", "");
        switch (method) {
            case "app.getBannerList":
                return page(p, banners, "BannerList", this::banner, true);
            case "app.getList":
                return page(p, catalogue(app -> split(app.get("Lists"), ",").contains(
                        p.get("appRecommendationId"))), "AppInfoList", this::appItem, false);
            case "app.getFreeAppList":
                return page(p, ranking(p.get("apptype")), "AppInfoList", this::appItem, false);
            case "app.getNewAppList":
                return page(p, newest(p.get("apptype")), "AppInfoList", this::appItem, false);
            case "zone.getBannerList":
            case "zone.getList":
                return page(p, zones, method.equals("zone.getList") ? "ZoneList" : "ZoneBannerList",
                        zone -> map("ZoneId", zone.get("ZoneId"), "Name", zone.get("Name"),
                                "Icon", image("zone", zone.get("ZoneId"))), false);
            case "zone.getAppList":
            case "zone.getAppListByAlias":
                return zoneDetail(p, method.equals("zone.getAppList")
                        ? find(zones, "ZoneId", p.get("zoneId")) : find(zones, "Alias", p.get("zoneAlias")));
            case "app.getCategoryList":
                return page(p, filter(categories, "Type", p.get("type")), "CategoryList",
                        this::category, false);
            case "app.getCategoryDetailList":
                return categoryDetail(p, find(categories, "CategoryId", p.get("categoryId")));
            case "app.getDetail":
                return appDetail(find(apps, "Id", p.get("appId")));
            case "app.getRelativeAppList":
                return page(p, catalogue(app -> app.get("Tag").equals(p.get("tag"))), "AppInfoList",
                        this::appItem, false);
            case "app.getComment":
                List<Map<String, Object>> newestFirst = new ArrayList<Map<String, Object>>(
                        comments(p.get("appId")));
                Collections.reverse(newestFirst);
                return page(p, newestFirst, "AppCommentList", comment -> comment, false);
            case "app.addComment":
                return addComment(p);
            case "app.getSearchKeywords":
                return page(p, split(settings.getProperty("keywords"), ","), "KeywordList",
                        keyword -> map("Keyword", keyword), true);
            case "app.getNewSearchContent":
                return search(p);
            case "app.getNewDownUrl":
                return downloadUrl(p);
            case "app.downCompleted":
                return downloadCompleted(orders.get(p.get("orderId")));
            case "app.installCompleted":
                installs.merge(p.get("appId"), 1, Integer::sum);
                return map("ResultCode", 1);
            case "log.addInfo":
                Map<String, String> log = new LinkedHashMap<String, String>();
                log.put("Type", p.get("Type"));
                for (String field : split(p.get("Message"), "\\|")) {
                    log.put(field.substring(0, Math.max(field.indexOf('='), 0)),
                            field.substring(field.indexOf('=') + 1));
                }
                logs.add(log);
                return map("ResultCode", 1);
            case "account.getSupportOauthPlatform":
                return page(p, new ArrayList<String>(platforms.keySet()), "AppInfoList", id -> map("Id", id,
                        "Name", platforms.get(id), "PlatformLogoUri", image("logo", id)), true);
            case "account.bindUserInfo":
                return bind(p);
            case "account.getUserInfo":
            case "account.authenticate":
                return account(p, method.equals("account.authenticate"));
            case "account.getMyAppsList":
                Set<String> packages = myApps(somcId(p));
                return page(p, catalogue(app -> packages.contains(app.get("PackageName"))),
                        "MyAppsList", this::appItem, true);
            case "account.addIntoMyAppsList":
            case "account.removeFromMyAppsList":
                if (somcId(p).isEmpty()) {
                    return map("ResultCode", 100, "RetValue", false);
                }
                if (method.equals("account.addIntoMyAppsList")) {
                    myApps(somcId(p)).addAll(split(p.get("PackageInfos"), "\\|"));
                } else {
                    myApps(somcId(p)).removeAll(split(p.get("PackageInfos"), "\\|"));
                }
                return map("ResultCode", 1, "RetValue", true);
            case "app.getLatestVersions":
                List<String> installed = split(p.get("PackageInfos"), "\\|");
                return page(p, catalogue(app -> installed.contains(app.get("PackageName"))),
                        "AppInfoList", this::appItem, false);
            case "widget.getChannelList":
                return page(p, new ArrayList<String>(channels.keySet()), "ChannelList", this::channel, true);
            case "widget.getChannelUpdateInfoById":
                return channelUpdate(number(p.get("channelId")));
            case "widget.getContentList":
                return page(p, widgetContent(p.get("ContentType"), p.get("AppType")),
                        "WidgetContentList", content -> content, true);
            case "music.getAlbumCategoryList":
                return page(p, albumCategories, "AlbumCategoryList",
                        category -> map("Id", number(category.get("Id")), "Name", category.get("Name")), true);
            case "music.getAlbumList":
                return page(p, p.containsKey("AlbumCategoryId")
                        ? filter(albums, "CategoryId", p.get("AlbumCategoryId")) : albums,
                        "AlbumList", this::album, true);
            case "music.getMusicContentList":
                return albumDetail(p, find(albums, "Id", p.get("AlbumId")));
            case "music.getMyMusicList":
                return page(p, myMusic(somcId(p), p.get("IMEI")), "MyMusicList", this::myMusicItem, true);
            case "music.getMyMusicOrderList":
                return page(p, myMusic(somcId(p), p.get("IMEI")), "MyMusicOrderList", order -> map(
                        "MusicId", order.contentId, "AlbumId", track(order.contentId).get("AlbumId")), false);
            case "music.getPayOrder":
                return payOrder(p);
            case "music.addMusicOrder":
                return addMusicOrder(p);
            case "music.bindMyMusicOrder":
                return bindMusicOrders(somcId(p), p.get("IMEI"));
            case "Message.getInfo":
                return message(number(p.get("messageid")));
            case "app.getUpdateInfo":
                return selfUpgrade(p.get("clientver"));
            case "app.getAnalysisConfig":
                return map("ResultCode", 1, "LogAnalyzer",
                        map("AnalysisName", settings.getProperty("analysis")));
            case "clause.getSonySelectLaw":
            case "clause.getLaw":
            case "clause.getAbout":
                return map("ResultCode", 1, "Content", settings.getProperty(method));
            case "account.authorizationRequest":
                return loginPage(p.get("OAuthPlatformID"));
            case "app.requestAdvertLink":
                return adPage(find(ads, "AdId", p.get("AdId")));
            default:
                return map("ResultCode", 0);
        }
    }

    /** Answers the other paths: news version (JSON), pages (HTML) and files (bytes); null: none. */
    Object get(String path) throws IOException, InterruptedException {
        String[] parts = path.split("/");
        String name = parts[parts.length - 1];
        String id = name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
        if (path.equals("/news/version.json")) {
            return map("ResultCode", 1, "NewsVersion", settings.getProperty("news.version"),
                    "NewsUrl", MUSIC + "/news.html");
        } else if (path.equals("/news.html")) {
            return html("Music news " + settings.getProperty("news.version"),
                    "<p>" + settings.getProperty("news.text") + "</p>");
        } else if (path.equals("/privacy.html")) {
            return html("Privacy policy", "<p>" + settings.getProperty("privacy") + "</p>");
        } else if (path.equals("/HiResIntro.html")) {
            return new String(Files.readAllBytes(dir.resolve("HiResIntro.html")), StandardCharsets.UTF_8);
        } else if (parts.length == 3 && parts[1].equals("ad") && name.endsWith(".html")) {
            return landingPage(find(ads, "AdId", id));
        } else if (parts.length == 4 && parts[1].equals("img") && name.endsWith(".png")) {
            return Assets.png(parts[2], id);
        } else if (parts.length == 4 && parts[2].equals("apk") && name.endsWith(".apk")) {
            return apk(id.substring(0, Math.max(id.lastIndexOf('_'), 0)), id.substring(id.lastIndexOf('_') + 1));
        } else if (parts.length == 4 && parts[2].equals("music")) {
            Map<String, String> track = track(id);
            boolean known = track != null
                    && name.equals(id + "." + find(albums, "Id", track.get("AlbumId")).get("Format"));
            return known ? Assets.wav(number(id)) : null;
        }
        return null;
    }

    // ---------------------------------------------------------------- catalogue

    /** The store's own apps (not the external bd... results) that pass the filter. */
    private List<Map<String, String>> catalogue(Predicate<Map<String, String>> filter) {
        return apps.stream().filter(app -> !app.get("Id").startsWith("bd")).filter(filter)
                .collect(Collectors.toList());
    }

    /** Free ranking: most downloaded first, counting the downloads completed here. */
    private List<Map<String, String>> ranking(String type) {
        List<Map<String, String>> list = catalogue(app -> app.get("Type").equals(type));
        list.sort(Comparator.comparing((Map<String, String> app) -> downloads.get(app.get("Id"))).reversed());
        return list;
    }

    private List<Map<String, String>> newest(String type) {
        List<Map<String, String>> list = catalogue(app -> app.get("Type").equals(type));
        list.sort(Comparator.comparing((Map<String, String> app) -> app.get("UpdateTime")).reversed());
        return list;
    }

    private Map<String, Object> appItem(Map<String, String> app) {
        return map("Id", app.get("Id"), "Name", app.get("Name"), "PackageName", app.get("PackageName"),
                "Size", Double.valueOf(app.get("Size")), "Grade", Double.valueOf(app.get("Grade")),
                "SmallIcon", image("icon", app.get("Id")), "IsFree", true, "Price", 0,
                "VersionName", app.get("VersionName"), "VersionCode", number(app.get("VersionCode")),
                "Publisher", app.get("Publisher"));
    }

    private Map<String, Object> appDetail(Map<String, String> app) {
        if (app == null) {
            return map("ResultCode", 100);
        }
        Map<String, Object> detail = map("ResultCode", 1);
        detail.putAll(appItem(app));
        detail.putAll(map("LargeIcon", image("large", app.get("Id")), "UpdateTime", app.get("UpdateTime"),
                "Description", app.get("Description"), "ScreenShots", screenShots(app), "Tag", app.get("Tag"),
                "Type", number(app.get("Type")), "DownloadUrl", apkUrl(app.get("PackageName"), app.get("VersionCode"))));
        return detail;
    }

    private String screenShots(Map<String, String> app) {
        return image("shot", app.get("Id") + "-1") + ";" + image("shot", app.get("Id") + "-2") + ";"
                + image("shot", app.get("Id") + "-3");
    }

    private Map<String, Object> banner(Map<String, String> banner) {
        String kind = banner.get("Type").equals("3") ? "ad" : "banner";
        return map("ContentId", banner.get("ContentId"), "Name", banner.get("Name"),
                "Icon", image(kind, banner.get("ContentId")), "BannerIcon", image(kind, banner.get("ContentId")),
                "Type", number(banner.get("Type")));
    }

    private Map<String, Object> zoneDetail(Map<String, String> p, Map<String, String> zone) {
        if (zone == null) {
            return map("ResultCode", 100);
        }
        List<String> ids = split(zone.get("AppIds"), ",");
        Map<String, Object> detail = page(p, catalogue(app -> ids.contains(app.get("Id"))), "AppInfoList",
                this::appItem, false);
        detail.putAll(map("ZoneId", number(zone.get("ZoneId")), "Name", zone.get("Name"),
                "Icon", image("zone", zone.get("ZoneId")), "Description", zone.get("Description"),
                "UpdateTime", zone.get("UpdateTime"), "Alias", zone.get("Alias")));
        return detail;
    }

    private Map<String, Object> category(Map<String, String> category) {
        List<String> names = catalogue(app -> app.get("CategoryId").equals(category.get("CategoryId")))
                .stream().limit(3).map(app -> app.get("Name")).collect(Collectors.toList());
        return map("CategoryId", category.get("CategoryId"), "Icon", image("category", category.get("CategoryId")),
                "Name", category.get("Name"), "AppNames", String.join(", ", names));
    }

    private Map<String, Object> categoryDetail(Map<String, String> p, Map<String, String> category) {
        if (category == null) {
            return map("ResultCode", 100);
        }
        Map<String, Object> detail = page(p, catalogue(app -> app.get("CategoryId").equals(
                category.get("CategoryId"))), "AppInfoList", this::appItem, false);
        detail.putAll(map("CategoryId", number(category.get("CategoryId")), "Name", category.get("Name")));
        return detail;
    }

    private Map<String, Object> addComment(Map<String, String> p) {
        if (find(apps, "Id", p.get("appId")) == null) {
            return map("ResultCode", 100, "RetValue", false);
        }
        comments(p.get("appId")).add(map("UserName", p.get("userName"), "Comment", p.get("comment"),
                "Grade", number(p.get("grade")), "AddTime", now()));
        return map("ResultCode", 1, "RetValue", true);
    }

    /**
     * Matches the keyword in the names: the store's apps first, then the external results, whose
     * start BaiduStartIndex gives. The keyword comes escaped twice (SearchFragment.encodeKeyword,
     * then the URL encoding of the body): the second escape is undone here.
     */
    private Map<String, Object> search(Map<String, String> p) {
        String keyword = p.getOrDefault("keyword", "");
        for (char c : "\\|=:,\"'".toCharArray()) {
            keyword = keyword.replace("%" + Integer.toHexString(c), String.valueOf(c));
        }
        String wanted = keyword.trim().toLowerCase(Locale.ROOT);
        Predicate<Map<String, String>> matches = app -> !wanted.isEmpty()
                && app.get("Name").toLowerCase(Locale.ROOT).contains(wanted);
        List<Map<String, String>> found = catalogue(matches);
        int external = found.size();
        apps.stream().filter(app -> app.get("Id").startsWith("bd")).filter(matches).forEach(found::add);
        Map<String, Object> result = page(p, found, "AppInfoList", this::appItem, true);
        if (external < found.size()) {
            result.put("BaiduStartIndex", external);
        }
        return result;
    }

    /** A download URL with a fresh order id; a priced track only for whoever holds its paid order. */
    private Map<String, Object> downloadUrl(Map<String, String> p) {
        String id = p.get("appId");
        String account = ANONYMOUS.equals(p.get("userName")) ? "" : p.getOrDefault("userName", "");
        boolean music = "3".equals(p.get("ContentType"));
        Map<String, String> item = music ? track(id) : find(apps, "Id", id);
        if (item == null) {
            return map("ResultCode", 100);
        }
        String url;
        if (music) {
            boolean free = Double.parseDouble(item.get("Price")) < 0.01;
            if (!free && owner(id, account, p.get("imei")) == null) {
                return map("ResultCode", 0);
            }
            if (free && owner(id, account, p.get("imei")) == null) {
                Order taken = newOrder(id, p.get("imei"), true, false);
                taken.account = account;
                taken.time = now();
                taken.done = true;
            }
            url = MUSIC + "/files/music/" + id + "." + find(albums, "Id", item.get("AlbumId")).get("Format");
        } else {
            url = apkUrl(item.get("PackageName"), item.get("VersionCode"));
        }
        Order order = newOrder(id, p.get("imei"), music, true);
        return map("ResultCode", 1, "OrderId", order.id, "Url", url, "AppName", item.get("Name"));
    }

    /** A completed app download counts in the ranking, whose channels then change. */
    private Map<String, Object> downloadCompleted(Order order) {
        if (order == null || !order.download) {
            return map("ResultCode", 100);
        }
        if (!order.done && !order.music) {
            Map<String, String> app = find(apps, "Id", order.contentId);
            downloads.merge(order.contentId, 1, Integer::sum);
            channelChanges.put(app.get("Type").equals("1") ? 3 : 4, now());
        }
        order.done = true;
        return map("ResultCode", 1);
    }

    /** How many download completions or install reports the app has had. */
    synchronized int reports(String method, String appId) {
        if (method.equals("app.installCompleted")) {
            return installs.getOrDefault(appId, 0);
        }
        return (int) orders.values().stream().filter(order -> order.download && order.done
                && !order.music && order.contentId.equals(appId)).count();
    }

    private Object apk(String packageName, String versionCode) throws IOException, InterruptedException {
        if (packageName.equals(settings.getProperty("upgrade.package"))
                && versionCode.equals(settings.getProperty("upgrade.versionCode"))) {
            return Assets.apk(packageName, versionCode, settings.getProperty("upgrade.versionName"),
                    settings.getProperty("upgrade.label"));
        }
        Map<String, String> app = find(apps, "PackageName", packageName);
        if (app == null) {
            return null;
        } else if (versionCode.equals(app.get("VersionCode"))) {
            return Assets.apk(packageName, versionCode, app.get("VersionName"), app.get("Name"));
        } else if (app.get("Previous").startsWith(versionCode + ":")) {
            return Assets.apk(packageName, versionCode, app.get("Previous").split(":")[1], app.get("Name"));
        }
        return null;
    }

    // ---------------------------------------------------------------- accounts

    private Map<String, Object> bind(Map<String, String> p) {
        Map<String, String> account = null;
        for (Map<String, String> known : accounts) {
            if (known.get("PlatformId").equals(p.get("OAuthPlatform")) && known.get("UserID").equals(p.get("UserID"))) {
                account = known;
            }
        }
        if (account == null) {
            account = new LinkedHashMap<String, String>();
            account.put("SonySelectID", "ss" + ++lastAccountId);
            account.put("PlatformId", p.getOrDefault("OAuthPlatform", ""));
            account.put("UserID", p.getOrDefault("UserID", ""));
            accounts.add(account);
        }
        account.put("NickName", p.getOrDefault("NickName", ""));
        return map("ResultCode", 1, "SonySelectID", account.get("SonySelectID"));
    }

    /** User info, or the authentication (State "True" for a known account of that platform). */
    private Map<String, Object> account(Map<String, String> p, boolean authenticate) {
        Map<String, String> account = find(accounts, "SonySelectID", somcId(p));
        if (account == null || !account.get("PlatformId").equals(p.get("OAuthPlatformID"))) {
            return authenticate ? map("ResultCode", 1, "State", "False") : map("ResultCode", 100);
        }
        Map<String, Object> info = map("ResultCode", 1, "OAuthPlatform", platformName(account.get("PlatformId")),
                "NickName", account.get("NickName"), "Icon", image("avatar", account.get("SonySelectID")));
        if (authenticate) {
            info.put("State", "True");
        }
        return info;
    }

    private String platformName(String id) {
        return platforms.getOrDefault(id, "");
    }

    /** The sign-in stand-in: reports the first account of the platform through the page's bridge. */
    private String loginPage(String platformId) {
        Map<String, String> account = find(accounts, "PlatformId", platformId);
        String result = json(account == null ? map("ResultCode", 100)
                : map("ResultCode", 1, "SonySelectID", account.get("SonySelectID")));
        String who = account == null ? "No account for this platform."
                : account.get("NickName") + " (" + platformName(platformId) + ")";
        return html("Sign in", "<p>" + who + "</p>\n<script>function signIn() {"
                + " SonySelectLoginResult.loginSuccess('" + result + "'); }</script>\n"
                + "<button onclick=\"signIn()\">Sign in</button>");
    }

    private Set<String> myApps(String somcId) {
        return myApps.computeIfAbsent(somcId, key -> new LinkedHashSet<String>());
    }

    /** The account id of a request, under either spelling of its key; "" when none. */
    private static String somcId(Map<String, String> p) {
        String id = p.getOrDefault("SonySelectID", p.getOrDefault("SonySelectId", ""));
        return id == null || id.equals("null") ? "" : id;
    }

    // ---------------------------------------------------------------- widgets and channels

    private Map<String, Object> channel(String id) {
        Map<String, Object> update = channelUpdate(number(id));
        @SuppressWarnings("unchecked")
        Map<String, Object> info = (Map<String, Object>) update.get("ChannelUpDateInfo");
        return map("ChannelId", number(id), "ChannelName", channels.get(id),
                "ChannelIcon", image("channel", id), "IsUsable", 1,
                "TotalCount", info.get("TotalCount"), "UpdateTime", info.get("UpdateTime"));
    }

    /**
     * A channel's item count and update time: the newest date of the data, or the time of the
     * last change made here (a completed download reorders the rankings, channels 3 and 4).
     */
    private Map<String, Object> channelUpdate(int channel) {
        List<?> items;
        switch (channel) {
            case 1: case 16: String list = channel == 1 ? "100" : "200";
                items = catalogue(app -> split(app.get("Lists"), ",").contains(list)); break;
            case 2: items = zones; break;
            case 3: case 8: items = catalogue(app -> app.get("Type").equals("1")); break;
            case 4: case 9: items = catalogue(app -> app.get("Type").equals("2")); break;
            case 7: items = banners; break;
            case 10: items = widgetContent("1", "1"); break;
            case 11: items = widgetContent("1", "2"); break;
            case 12: items = widgetContent("2", null); break;
            case 13: items = albumCategories; break;
            case 14: items = albums; break;
            default: items = null;
        }
        String time = apps.stream().map(app -> app.get("UpdateTime")).max(String::compareTo).get();
        for (Map<String, String> zone : zones) {
            time = zone.get("UpdateTime").compareTo(time) > 0 ? zone.get("UpdateTime") : time;
        }
        time = channelChanges.getOrDefault(channel, time);
        return map("ResultCode", items == null ? 100 : 1, "ChannelUpDateInfo", map("ChannelId", channel,
                "TotalCount", items == null ? 0 : items.size(), "UpdateTime", items == null ? "" : time));
    }

    /** The new widget's content: apps of a type marked "w", or (content type 2) the ads. */
    private List<Map<String, Object>> widgetContent(String contentType, String appType) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if ("2".equals(contentType)) {
            for (Map<String, String> ad : ads) {
                list.add(map("ContentId", ad.get("AdId"), "ContentName", ad.get("Name"),
                        "ContentIcon", image("ad", ad.get("AdId")), "ContentDescription", ad.get("Description"),
                        "ContentType", "2"));
            }
            return list;
        }
        for (Map<String, String> app : catalogue(app -> app.get("Type").equals(appType)
                && split(app.get("Lists"), ",").contains("w"))) {
            list.add(map("ContentId", app.get("Id"), "ContentName", app.get("Name"),
                    "ContentIcon", image("icon", app.get("Id")), "ContentDescription", app.get("Description"),
                    "ContentType", "1", "AppType", app.get("Type"), "PackageName", app.get("PackageName"),
                    "Size", app.get("Size"), "Grade", app.get("Grade"), "SmallIcon", image("icon", app.get("Id")),
                    "VersionName", app.get("VersionName"), "VersionCode", app.get("VersionCode"),
                    "Publisher", app.get("Publisher"), "ScreenShots", screenShots(app),
                    "UpdateTime", app.get("UpdateTime"), "Tag", app.get("Tag")));
        }
        return list;
    }

    // ---------------------------------------------------------------- music

    private Map<String, String> track(String id) {
        return find(tracks, "Id", id);
    }

    private Map<String, Object> album(Map<String, String> album) {
        return map("Id", album.get("Id"), "Name", album.get("Name"), "Artist", album.get("Artist"),
                "SmallIcon", image("album", album.get("Id")), "LargeIcon", image("album", album.get("Id")),
                "IsHiRes", Boolean.valueOf(album.get("IsHiRes")), "Format", album.get("Format"),
                "Bitrate", album.get("Bitrate"), "Corporation", album.get("Corporation"),
                "ReleaseTime", album.get("ReleaseTime"), "SongsCount", filter(tracks, "AlbumId", album.get("Id")).size());
    }

    private Map<String, Object> albumDetail(Map<String, String> p, Map<String, String> album) {
        if (album == null) {
            return map("ResultCode", 100);
        }
        Map<String, Object> header = album(album);
        Map<String, Object> detail = page(p, filter(tracks, "AlbumId", album.get("Id")), "MusicContentList",
                track -> map("Id", track.get("Id"), "Name", track.get("Name"), "Artist", track.get("Artist"),
                        "Icon", header.get("SmallIcon"), "Price", Double.valueOf(track.get("Price")),
                        "Size", Double.valueOf(track.get("Size")), "Duration", track.get("Duration")), true);
        detail.putAll(map("AlbumId", album.get("Id"), "AlbumName", album.get("Name"), "AlbumArtist",
                album.get("Artist"), "LargeIcon", header.get("LargeIcon"), "Bitrate", album.get("Bitrate"),
                "Format", album.get("Format"), "IsHiRes", header.get("IsHiRes"), "Corporation",
                album.get("Corporation"), "Description", album.get("Description"), "ReleaseTime",
                album.get("ReleaseTime"), "SongsCount", header.get("SongsCount")));
        return detail;
    }

    private Order newOrder(String contentId, String imei, boolean music, boolean download) {
        Order order = new Order(String.valueOf(++lastOrderId), contentId, imei, music, download);
        orders.put(order.id, order);
        return order;
    }

    /** The paid (or free) order of a track held by the account, or else by the device. */
    private Order owner(String musicId, String account, String imei) {
        for (Order order : orders.values()) {
            if (order.music && !order.download && order.done && order.contentId.equals(musicId)
                    && (!account.isEmpty() && account.equals(order.account) || order.imei.equals(imei))) {
                return order;
            }
        }
        return null;
    }

    /** My music: the tracks of the account's orders, or of the device's orders without account. */
    private List<Order> myMusic(String account, String imei) {
        Map<String, Order> mine = new LinkedHashMap<String, Order>();
        for (Order order : orders.values()) {
            if (order.music && !order.download && order.done && (account.isEmpty()
                    ? order.account.isEmpty() && order.imei.equals(imei) : account.equals(order.account))) {
                mine.putIfAbsent(order.contentId, order);
            }
        }
        return new ArrayList<Order>(mine.values());
    }

    private Map<String, Object> myMusicItem(Order order) {
        Map<String, String> track = track(order.contentId);
        Map<String, String> album = find(albums, "Id", track.get("AlbumId"));
        return map("MusicId", track.get("Id"), "AlbumId", album.get("Id"), "MusicName", track.get("Name"),
                "Artist", track.get("Artist"), "AlbumName", album.get("Name"), "Icon", image("album", album.get("Id")),
                "Duration", track.get("Duration"), "Size", Double.valueOf(track.get("Size")),
                "IsHiRes", Boolean.valueOf(album.get("IsHiRes")), "Format", album.get("Format"),
                "Bitrate", album.get("Bitrate"), "AcquisitionTime", order.time,
                "Price", Double.valueOf(track.get("Price")));
    }

    /**
     * The pay order of a track: PayStatus 1 when the account or device already holds its paid
     * order, else a new unpaid order (PayStatus 2) with the parameters for the payment service.
     */
    private Map<String, Object> payOrder(Map<String, String> p) {
        Map<String, String> track = track(p.get("MusicId"));
        if (track == null || !track.get("AlbumId").equals(p.get("AlbumId"))) {
            return map("ResultCode", 100);
        }
        Order order = owner(track.get("Id"), somcId(p), p.getOrDefault("IMEI", ""));
        boolean paid = order != null;
        if (!paid) {
            order = newOrder(track.get("Id"), p.getOrDefault("IMEI", ""), true, false);
            order.account = somcId(p);
        }
        String payParams = "out_trade_no=\"" + order.id + "\"&subject=\"" + track.get("Name")
                + "\"&total_fee=\"" + String.format(Locale.ROOT, "%.2f", Double.valueOf(track.get("Price"))) + "\"";
        return map("ResultCode", 1, "MusicOrder", map("MusicId", track.get("Id"), "AlbumId", track.get("AlbumId"),
                "OrderId", order.id, "PayParams", payParams, "PayStatus", paid ? 1 : 2));
    }

    /** The client reports an order it paid: it now holds the track (under the account, if sent). */
    private Map<String, Object> addMusicOrder(Map<String, String> p) {
        Order order = orders.get(p.get("OrderId"));
        if (order == null || !order.music || order.download) {
            return map("ResultCode", 1, "RetValue", false);
        }
        order.done = true;
        order.time = p.getOrDefault("AcquisitionTime", now());
        if (!somcId(p).isEmpty()) {
            order.account = somcId(p);
        }
        return map("ResultCode", 1, "RetValue", true);
    }

    /** After a sign-in, the device's orders without account move to the account. */
    private Map<String, Object> bindMusicOrders(String account, String imei) {
        if (account.isEmpty()) {
            return map("ResultCode", 100);
        }
        for (Order order : orders.values()) {
            if (order.music && !order.download && order.account.isEmpty() && order.imei.equals(imei)) {
                order.account = account;
            }
        }
        return map("ResultCode", 1);
    }

    /** The logs (log.addInfo) stored so far, oldest first: each its Type and its Message's fields. */
    synchronized List<Map<String, String>> logs() {
        return new ArrayList<Map<String, String>>(logs);
    }

    // ---------------------------------------------------------------- messages, upgrade, pages

    /** The first push message after the last one the client showed. */
    private Map<String, Object> message(int lastId) {
        for (Map<String, String> message : messages) {
            if (number(message.get("Id")) > lastId) {
                return map("ResultCode", 1, "MessageInfo", map("Id", number(message.get("Id")),
                        "Type", number(message.get("Type")), "Title", message.get("Title"),
                        "Content", message.get("Content"), "Description", message.get("Description"),
                        "Icon", image("message", message.get("Id"))));
            }
        }
        return map("ResultCode", 100);
    }

    /**
     * The newest client: its status (0 when the client's version is not older, 2 when it is older
     * than the oldest version still served, which must update, else 1), note and APK.
     */
    private Map<String, Object> selfUpgrade(String clientVersion) {
        String status = older(clientVersion, settings.getProperty("upgrade.minimumVersionName")) ? "2"
                : older(clientVersion, settings.getProperty("upgrade.versionName")) ? "1" : "0";
        return map("ResultCode", 1, "Status", status,
                "ReleaseNote", settings.getProperty("upgrade.releaseNote"),
                "VersionCode", settings.getProperty("upgrade.versionCode"),
                "Link", apkUrl(settings.getProperty("upgrade.package"), settings.getProperty("upgrade.versionCode")));
    }

    /** Whether one version name (numbers and dots) is older than another. */
    private static boolean older(String version, String than) {
        String[] ours = String.valueOf(version).split("\\.");
        String[] theirs = than.split("\\.");
        int compare = 0;
        for (int i = 0; compare == 0 && i < Math.max(ours.length, theirs.length); i++) {
            compare = Integer.compare(i < ours.length ? number(ours[i]) : 0, i < theirs.length ? number(theirs[i]) : 0);
        }
        return compare < 0;
    }

    private String adPage(Map<String, String> ad) {
        if (ad == null) {
            return html("Ad", "<p>This offer has ended.</p>");
        }
        return html(ad.get("Name"), "<img src=\"" + image("ad", ad.get("AdId")) + "\" width=\"100%\">\n<p>"
                + ad.get("Description") + "</p>\n<p><a href=\"" + SHOP + "/ad/" + ad.get("AdId")
                + ".html\">See the offer</a></p>");
    }

    /** The advertiser's page of an ad: it offers the APK of the ad's app as a download. */
    private String landingPage(Map<String, String> ad) {
        Map<String, String> app = ad == null ? null : find(apps, "Id", ad.get("AppId"));
        if (app == null) {
            return null;
        }
        return html(ad.get("Name"), "<p>" + ad.get("Description") + "</p>\n<p><a href=\""
                + apkUrl(app.get("PackageName"), app.get("VersionCode")) + "\" download>Download " + app.get("Name")
                + "</a></p>");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head>\n<body>\n<h2>" + title + "</h2>\n" + body + "\n</body></html>\n";
    }

    // ---------------------------------------------------------------- helpers

    /** One page (startIndex, returnNum) of a list; ResultCode 100 for an empty page if noneIs100. */
    private static <T> Map<String, Object> page(Map<String, String> p, List<T> list, String root,
            Function<T, Object> item, boolean noneIs100) {
        int start = p.containsKey("startIndex") ? number(p.get("startIndex")) : 0;
        int count = p.containsKey("returnNum") ? number(p.get("returnNum")) : list.size();
        List<Object> items = list.stream().skip(Math.max(start, 0)).limit(Math.max(count, 0)).map(item)
                .collect(Collectors.toList());
        return map("ResultCode", items.isEmpty() && noneIs100 ? 100 : 1, "TotalCount", list.size(), root, items);
    }

    private List<Map<String, Object>> comments(String appId) {
        return comments.computeIfAbsent(appId, key -> new ArrayList<Map<String, Object>>());
    }

    private static Map<String, String> find(List<Map<String, String>> table, String column, String value) {
        for (Map<String, String> row : table) {
            if (row.get(column).equals(value)) {
                return row;
            }
        }
        return null;
    }

    private static List<Map<String, String>> filter(List<Map<String, String>> table, String column, String value) {
        return table.stream().filter(row -> row.get(column).equals(value)).collect(Collectors.toList());
    }

    private static List<String> split(String text, String separator) {
        return text == null || text.isEmpty() ? new ArrayList<String>()
                : new ArrayList<String>(Arrays.asList(text.split(separator)));
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String json(Object value) {
        return StoreServer.json(value);
    }

    private static String image(String kind, String name) {
        return STORE + "/img/" + kind + "/" + name + ".png";
    }

    private static String apkUrl(String packageName, String versionCode) {
        return STORE + "/files/apk/" + packageName + "_" + versionCode + ".apk";
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }
}
