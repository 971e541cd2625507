/*
 * Loads app records for one category from the local ORMLite database into lists of app objects.
 * The rank and reco lists come from a single raw SQL join across an app table, the category-app
 * link table and the category table. That join keeps links of one type (1 for rank, 0 for reco),
 * sorts them by the link's sort and returns ten rows per call. analysisApp turns each string row
 * into an object, so it depends on the order of the select list. The recommend list instead reads
 * type-2 link rows and loads each app by id through its DAO. Each public query catches
 * SQLException, prints it and returns what was collected so far, possibly an empty list.
 */
package com.minonix.iportal.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.minonix.iportal.db.app.AppCategoryApp;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.RecommendApp;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DBQueryUtil {



    /**
     * beginIndex is a row offset, not a page number: beginIndex 20 yields at most rows 21 to 30 in
     * ac.sort order for that category.
     */
    public static List<RankApp> queryRankApps(Context context, long categoryId, long beginIndex) {
        List<RankApp> rankApps = new ArrayList<RankApp>();
        try {
            Dao<RankApp, Long> rankDao = DBHelper
                    .getInstance(context)
                    .getRankAppDao();
            // The order of the selected columns is the index order analysisApp reads, so adding,
            // removing or moving a column here must be matched there and in the reco query.
            String sql = "select a.id, a.name, a.orginAppId, a.installMode, a.type, a.iconUrl, a.installUrl, a.mainUrl,a.externalUrl,a.pushShowUrl,a.publishTime,a.description,a.screenshots, "
                    + "a.downloadUrl,a.installCount,a.clickCount,a.appCategoryId,a.author,a.appSize,a.developer,a.compatibility,a.rankAmount,a.rankCount,a.version,a.newFunction,a.authType,"
                    + "a.isIndexApp,a.jsPermission,a.urlScope,a.proxyUrl, a.proxyEncoding,a.proxyMothod,a.proxyPassword,a.proxyUserName,a.preLoginUrl,a.isTest,a.testVersion,a.hideActionbar,"
                    + "a.urlExtra, a.packageName, a.permissions, a.isBuilding,a.forenotice, a.isRecommend, a.top,a.categoryTop, a.sort  from t_m_rankapp a, "
                    + "t_m_appcategory_app ac, t_m_appcategory c where c.id=? and ac.type=1 and c.id=ac.appCategoryId AND ac.appId=a.id ORDER BY ac.sort limit ? offset ?;";
            // Bind values are passed as strings in placeholder order: the category id, the fixed
            // page size "10", then the offset.
            GenericRawResults<String[]> results = rankDao.queryRaw(sql,
                    categoryId + "", "10", beginIndex + "");
            for (String[] result : results) {
                RankApp app = new RankApp();
                // analysisApp fills and returns the object it is given, so the cast only restores
                // the subtype created just above. A non-numeric value in a parsed column throws
                // NumberFormatException, which the SQLException handler does not catch.
                app = (RankApp) analysisApp(result, app);
                rankApps.add(app);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rankApps;
    }

    /**
     * Same query and paging as queryRankApps, but it reads the reco app table and keeps only links
     * with ac.type=0.
     */
    public static List<RecoApp> queryRecoApps(Context context, long categoryId, long beginIndex) {
        List<RecoApp> rankApps = new ArrayList<RecoApp>();
        try {
            Dao<RecoApp, Long> rankDao = DBHelper
                    .getInstance(context)
                    .getRecoAppDao();
            String sql = "select a.id, a.name, a.orginAppId, a.installMode, a.type, a.iconUrl, a.installUrl, a.mainUrl,a.externalUrl,a.pushShowUrl,a.publishTime,a.description,a.screenshots, "
                    + "a.downloadUrl,a.installCount,a.clickCount,a.appCategoryId,a.author,a.appSize,a.developer,a.compatibility,a.rankAmount,a.rankCount,a.version,a.newFunction,a.authType,"
                    + "a.isIndexApp,a.jsPermission,a.urlScope,a.proxyUrl, a.proxyEncoding,a.proxyMothod,a.proxyPassword,a.proxyUserName,a.preLoginUrl,a.isTest,a.testVersion,a.hideActionbar,"
                    + "a.urlExtra, a.packageName, a.permissions, a.isBuilding,a.forenotice, a.isRecommend, a.top,a.categoryTop, a.sort  from t_m_recoapp a, "
                    + "t_m_appcategory_app ac, t_m_appcategory c where c.id=? and ac.type=0 and c.id=ac.appCategoryId AND ac.appId=a.id ORDER BY ac.sort limit ? offset ?;";
            GenericRawResults<String[]> results = rankDao.queryRaw(
                    sql,
                    categoryId + "", "10", beginIndex + "");
            for (String[] result : results) {
                RecoApp app = new RecoApp();
                app = (RecoApp) analysisApp(result, app);
                rankApps.add(app);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rankApps;
    }

    /**
     * Not paged: one entry is added per type-2 link in link sort order, so a duplicated link
     * yields a duplicated app.
     */
    public static List<RecommendApp> queryReApps(Context context, long categoryId) {
        List<RecommendApp> reApps = new ArrayList<RecommendApp>();
        try {
            List<AppCategoryApp> categoryApps = queryAppCategoryApps(context, categoryId);
            Dao<RecommendApp, Long> rankDao = DBHelper
                    .getInstance(context)
                    .getRappDao();
            for (AppCategoryApp categoryApp : categoryApps) {
                // The link's appId is used directly as the primary key of the recommend app table.
                long appVersionId = categoryApp.getAppId();
                RecommendApp app = rankDao.queryForId(
                        appVersionId);
                reApps.add(app);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return reApps;
    }

    /**
     * Lets SQLException propagate so that queryReApps' handler covers both this query and the
     * later id lookups.
     */
    private static List<AppCategoryApp> queryAppCategoryApps(Context context, long categoryId) throws SQLException {
        Dao<AppCategoryApp, String> caDao = DBHelper
                .getInstance(context)
                .getCategoryAppDao();
        QueryBuilder<AppCategoryApp, String> builder = caDao.queryBuilder();
        // Ascending sort keeps the recommend list in the same link order the raw queries get from
        // ORDER BY ac.sort.
        builder.orderBy("sort", true);
        builder.where().eq("appCategoryId", categoryId)
                .and().eq("type", 2);
        List<AppCategoryApp> categoryApps = builder.query();
        return categoryApps;
    }


    /**
     * Reads columns 0 to 46 by position, so the array must have at least 47 entries in the raw
     * queries' select order. Numeric columns are parsed with Long.parseLong or Integer.parseInt.
     */
    public static CacheApp analysisApp(String[] result, CacheApp app) {
        app.setId(Long.parseLong(result[0]));
        app.setName(result[1]);
        app.setOrginAppId(Long.parseLong(result[2]));
        app.setInstallMode(result[3]);
        app.setType(Integer.parseInt(result[4]));
        app.setIconUrl(result[5]);
        app.setInstallUrl(result[6]);

        app.setMainUrl(result[7]);
        app.setExternalUrl(result[8]);
        app.setPushShowUrl(result[9]);
        app.setPublishTime(Long.parseLong(result[10]));


        app.setDescription(result[11]);
        app.setScreenshots(result[12]);
        app.setDownloadUrl(result[13]);
        app.setInstallCount(Integer.parseInt(result[14]));
        app.setClickCount(Integer.parseInt(result[15]));
        app.setAppCategoryId(Long.parseLong(result[16]));

        app.setAuthor(result[17]);
        app.setAppSize(result[18]);
        app.setDeveloper(result[19]);
        app.setCompatibility(result[20]);
        app.setRankAmount(Integer.parseInt(result[21]));
        app.setRankCount(Integer.parseInt(result[22]));
        app.setVersion(result[23]);
        app.setNewFunction(result[24]);


        app.setAuthType(Integer.parseInt(result[25]));
        app.setIsIndexApp(Integer.parseInt(result[26]));
        app.setJsPermission(result[27]);
        app.setUrlScope(result[28]);
        app.setProxyUrl(result[29]);
        app.setProxyEncoding(result[30]);
        app.setProxyMothod(result[31]);
        app.setProxyPassword(result[32]);
        app.setProxyUserName(result[33]);
        app.setPreLoginUrl(result[34]);
        // Each flag is true only when the column text is exactly "1"; "0", "true" or any other
        // text gives false, and a null value throws NullPointerException.
        app.setTest(result[35].equals("1") ? true : false);
        app.setTestVersion(result[36]);
        app.setHideActionbar(Integer.parseInt(result[37]));
        app.setUrlExtra(result[38]);
        app.setPackageName(result[39]);


        app.setPermissions(result[40]);
        app.setBuilding(result[41].equals("1") ? true : false);
        app.setForenotice(result[42]);
        app.setRecommend(result[43].equals("1") ? true : false);
        app.setTop(result[44].equals("1") ? true : false);
        app.setCategoryTop(result[45].equals("1") ? true : false);
        app.setSort(Integer.parseInt(result[46]));



        // Returns the same instance it was passed, which lets callers allocate the concrete
        // subtype themselves.
        return app;
    }
}
