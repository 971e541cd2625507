/*
 * Adds parentId, hasChild and isCategorySite columns to the site table. It then stores 0 under two
 * site-related time keys in PreferenceUtil's cached-user store.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

// 站点：分类相关属性
public class Upgrade18_3 extends AbstractUpgrade implements IUpgrader {

    private Dao<Site, Long> siteDao;

    @Override
    protected void doUpdate(Context context) {
        try {
            siteDao = DBHelper.getInstance(context).getSiteDao();
            // Three separate ALTERs are needed because SQLite adds one column per statement. A
            // failure in any of them skips the rest, including the preference writes below.
            siteDao.executeRaw("alter table t_m_site add COLUMN parentId BIGINT");
            siteDao.executeRaw("alter table t_m_site add COLUMN hasChild smallint");
            siteDao.executeRaw("alter table t_m_site add COLUMN isCategorySite smallint");
            // 更新时间为为0
            PreferenceUtil.getInstance(context).saveCacheUser(SeuMobileUtil.Article_Site_Select_Time, 0l);
            PreferenceUtil.getInstance(context).saveCacheUser(SeuMobileUtil.Site_Select_Time, 0l);
            Log.e("Upgrade18_3", "Upgrade18_3");
        } catch (Exception e) {
            Log.e("Upgrade18_3", "Upgrade18_3" + e.getMessage());
        }
    }

}
