/*
 * Holds one app row for AppDao, which fills it column by column from the provider; no checks or
 * conversions happen here, so each field keeps whatever its setter received.
 */
package com.eltavo.freeme.appinfo;

public final class AppInfo {

	private int id;
	private String name;
	private String nameLowCase;
	private String packageName;
	private int status;
	/**
	 * Kept as the int read from the isbrowser column, not a boolean.
	 */
	private int isBrowser;
	private int type;
	private int versionCode;
	private String logoUrl;
	/**
	 * PNG bytes written by LogoLoadTask; it may be null until that download has been stored.
	 * getLogo returns this same array.
	 */
	private byte[] logo;
	private String linkUrl;
	private String description;
	/**
	 * The ratio passed to saveApps, shared by every row saved in that call.
	 */
	private int ratio;
	
	public void setId(int id){
		this.id = id;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return this.name;
	}
	
	public void setNameLowCase(String nameLowCase){
		this.nameLowCase = nameLowCase;
	}
	
	public void setPackageName(String packageName){
		this.packageName = packageName;
	}
	
	public String getPackageName(){
		return this.packageName;
	}
	
	public void setStatus(int status){
		this.status = status;
	}
	
	public void setIsBrowser(int isBrowser){
		this.isBrowser = isBrowser;
	}
	
	public int getIsBrowser(){
		return this.isBrowser;
	}
	
	public void setType(int type){
		this.type = type;
	}
	
	public int getType(){
		return this.type;
	}
	
	public void setVersionCode(int versionCode){
		this.versionCode = versionCode;
	}
	
	public int getVersionCode(){
		return this.versionCode;
	}
	
	public void setLogoUrl(String logoUrl){
		this.logoUrl = logoUrl;
	}
	
	public void setLogo(byte[] logo){
		this.logo = logo;
	}
	
	public byte[] getLogo(){
		return this.logo;
	}
	
	public void setLinkUrl(String linkUrl){
		this.linkUrl = linkUrl;
	}
	
	public String getLinkUrl(){
		return this.linkUrl;
	}
	
	public void setDescription(String description){
		this.description = description;
	}
	
	public String getDescription(){
		return this.description;
	}
	
	public void setRatio(int ratio){
		this.ratio = ratio;
	}
	
	public int getRatio(){
		return this.ratio;
	}
}
