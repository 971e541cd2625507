/*
 * Describes one step in the upgrade table: the version it upgrades from, the version it produces,
 * and the upgrader to run, given as an instance, a class or a class name. getUpgrader turns
 * whichever was supplied into a single instance on first use and caches it, so later calls return
 * the same object.
 */
package com.minonix.mobile.init.core;

public class UpgraderReg{
    /**
     * 可升级的版本号
     */
    private String updateForVersion;
    /**
     * 升级到新的版本后的版本号
     */
    private String newVersion;
    
    /**
     * 新的版本的SVN版本号
     */
    private int newSvnVersion;
    
    /**
     * 升级器
     * 
     */
    private IUpgrader upgrader;
    /**
     * 升级器的class
     */
    private Class<? extends IUpgrader> upgradeClass;
    /**
     * 升级器的类名
     */
    private String upgraderClassName;
    /**
     * 备注
     */
    private String remark;
    
    /**
     * Only the name is stored here; loading and instantiation wait for getUpgrader, so a wrong
     * name shows up there as a RuntimeException, not in this constructor.
     */
    public UpgraderReg(String updateForVer,String newVersion,String upgraderClassName,int newSvnVersion,String remark){
        this.updateForVersion = updateForVer;
        this.newVersion = newVersion;
        this.upgraderClassName = upgraderClassName;
        this.newSvnVersion = newSvnVersion;
        this.remark = remark;
    }
    /**
     * The instance is kept as given, and its runtime class and name are also recorded, so
     * getUpgrader returns this object directly.
     */
    public UpgraderReg(String updateForVer,String newVersion,IUpgrader upgrader,int newSvnVersion,String remark){
        this.updateForVersion = updateForVer;
        this.newVersion = newVersion;
        this.upgrader = upgrader;
        this.upgradeClass = (Class<? extends IUpgrader>)upgrader.getClass();
        this.upgraderClassName = upgrader.getClass().getName();
        this.newSvnVersion = newSvnVersion;
        this.remark = remark;
    }
    /**
     * getUpgrader will create the instance from this class through its no-arg constructor.
     */
    public UpgraderReg(String updateForVer,String newVersion,Class<? extends IUpgrader> upgraderClass,int newSvnVersion,String remark){
        this.updateForVersion = updateForVer;
        this.newVersion = newVersion;
        this.upgradeClass = upgraderClass;
        this.upgraderClassName = upgraderClass.getName();
        this.newSvnVersion = newSvnVersion;
        this.remark = remark;
    }
    public String getUpdateForVersion() {
        return updateForVersion;
    }
    public void setUpdateForVersion(String updateForVersion) {
        this.updateForVersion = updateForVersion;
    }
    public String getNewVersion() {
        return newVersion;
    }
    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }
    public int getNewSvnVersion() {
        return newSvnVersion;
    }
    public void setNewSvnVersion(int newSvnVersion) {
        this.newSvnVersion = newSvnVersion;
    }
    
    
    /**
     * Resolves in order: the cached instance, then the stored class, then the class name loaded
     * with Class.forName. The created object is kept in upgrader, and a loaded class in
     * upgradeClass, so later calls skip reflection. Checked reflection exceptions are rethrown
     * wrapped in RuntimeException, which Upgrader.init catches.
     */
    public IUpgrader getUpgrader() {
        if(upgrader==null){
            if(upgradeClass != null){
                try {
                    upgrader = upgradeClass.newInstance();
                } catch (InstantiationException ex) {
                    throw new RuntimeException(ex);
                } catch (IllegalAccessException ex) {
                     throw new RuntimeException(ex);
                }
               return upgrader;
            }else{
            	try {
					upgradeClass = (Class<? extends IUpgrader>) Class.forName(upgraderClassName);
					upgrader = upgradeClass.newInstance();
				} catch (ClassNotFoundException ex) {
					throw new RuntimeException(ex);
				} catch (InstantiationException ex) {
					throw new RuntimeException(ex);
				} catch (IllegalAccessException ex) {
					 throw new RuntimeException(ex);
				}
            }
            
            
        }
        return upgrader;
    }
    /**
     * Setting null makes the next getUpgrader call build a new instance from the stored class or
     * name.
     */
    public void setUpgrader(IUpgrader upgrader) {
        this.upgrader = upgrader;
    }
    public String getRemark() {
        return remark;
    }
    public void setRemark(String remark) {
        this.remark = remark;
    }
}
