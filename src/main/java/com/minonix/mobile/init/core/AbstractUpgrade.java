/*
 * Base for one step in a version upgrade chain, each step moving stored data from updateForVer to
 * newVersion. If the stored version already equals updateForVer, the step runs its own doUpdate,
 * then any custom upgrader registered in Upgrader.customUpgraders for newVersion, and finally
 * saves newVersion. Otherwise it has the chain run the earlier steps first and then checks the
 * stored version again.
 */
package com.minonix.mobile.init.core;

import android.content.Context;

import com.minonix.mobile.init.patches.Initializer;

public abstract class AbstractUpgrade implements IUpgrader {

    protected static final String DNDX = "cn.edu.seu.iportal";
    protected static final String JTDX = "cn.edu.sjtu.iportal";
    protected static final String FDDX = "cn.edu.fudan.iportal";
    protected static final String SHJK = "com.shvtc.iportal";
    protected static final String KYDX = "cn.edu.cumt.iportal";
    protected static final String SUDY = "com.minonix.sudy";
    protected static final String SHOW = "com.minonix.show";

    @Override
    public void upgrade(String updateForVer, String newVersion, AbstractInitializer initializer, UpgraderChain chain) throws CannotUpgradeException{

        String oldVer = initializer.getOldVersion();
        // The initializer must be an Initializer, or this cast throws ClassCastException.
        Context ctx = ((Initializer)initializer).getCtx();
        if(updateForVer.equals(oldVer)){
            doUpdate(ctx);
            ICustomUpgrader customUpgrader = findCustomUpgrader(newVersion);
            if(customUpgrader!=null){
                customUpgrader.doUpdate(ctx);
            }
            // The version is saved only after both updates return, so an exception from either
            // leaves the old version stored.
            initializer.saveVersion(newVersion);

        } else {
            // With no earlier steps to run, the version this step expects can never be reached, so
            // CannotUpgradeException is thrown.
            if(chain==null){
                throw new CannotUpgradeException();
            }else {
                //先执行之前版本的升级，继续递归升级
                chain.doUpgrade();
                //判断是否是由上次升级而来。
                oldVer = initializer.getOldVersion();
                // Example: stored 1.0 and this step for 1.1. The chain runs the 1.0 step, which
                // saves 1.1, so the re-read matches and this step then saves its own newVersion.
                if(updateForVer.equals(oldVer)){
                    doUpdate(ctx);
                    ICustomUpgrader customUpgrader = findCustomUpgrader(newVersion);
                    if(customUpgrader!=null){
                        customUpgrader.doUpdate(ctx);
                    }
                    initializer.saveVersion(newVersion);
                }else {
                    throw new RuntimeException("");
                }
            }
        }

    }

    /**
     * The lookup is keyed by the target version, and null means there is no extra work for that
     * version.
     */
    private ICustomUpgrader findCustomUpgrader(String newVersion) {
        return Upgrader.customUpgraders.get(newVersion);
    }

    protected abstract void doUpdate(Context ctx);
}
