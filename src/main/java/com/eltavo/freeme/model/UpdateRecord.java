/*
 * Plain mutable record that combines two unrelated groups of data: the state of a self-update
 * download (names, URLs, paths, progress, size, version details, package name, timestamp) and a
 * snapshot of weather fields for a city. No method validates or derives anything, so every value
 * is exactly what the last setter stored. Unset fields read as null or 0, except lastCheckTime,
 * which reads as -1. Nothing is synchronized, so a record shared between a download thread and the
 * UI needs outside coordination.
 */
package com.eltavo.freeme.model;

public final class UpdateRecord {
	private String remark;
	/**
	 * Numeric state with no defined range here; its meaning lives entirely in the code that sets
	 * and reads it.
	 */
	private int state;
	private String fileName;
	private String fileUrl;
	private String filePath;
	private String tempPath;
	/**
	 * Progress is a bare int and nothing clamps it, so values below zero or above any expected
	 * maximum are stored unchanged.
	 */
	private int progress;
	/**
	 * Held as an int, so a size larger than 2,147,483,647, in whatever unit callers use, cannot be
	 * represented in this field.
	 */
	private int fileSize;
	/**
	 * The version is a String, so ordering two versions is up to the caller; compared as text,
	 * "10" sorts before "9".
	 */
	private String version;
	private String versionName;
	private String description;
	private String title;
	private String downloadUrl;
	private String packageName;
	private long timestamp;
	
	/**
	 * Starts at -1 instead of the default 0, so -1 can be told apart from any real time value.
	 */
	private long lastCheckTime = -1;

	// 天气
	private String city;
	/**
	 * The weather fields start here and share the record with the update fields, but nothing links
	 * the two groups.
	 */
	private int code;
	private String comment;
	private String curAir;
	/**
	 * Current temperature and humidity are strings, so any units or symbols travel with the text
	 * chosen by whoever sets them.
	 */
	private String curTemp;
	private String curHumidity;
	private String wind;
	/**
	 * bg and icon2 are ints stored as given; any mapping from them to resources happens in the
	 * callers.
	 */
	private int bg;
	private int icon2;
	private String weatherDate;
	private String time;
	private String dayOfWeek;
	/**
	 * Kept as preformatted text rather than numbers, so arithmetic on the range needs parsing
	 * first.
	 */
	private String tempRange;
	
	/**
	 * 获取记录备注
	 * 
	 * @return the remark
	 */
	public final String getRemark() {
		return remark;
	}

	/**
	 * 设置记录备注
	 * 
	 * @param remark
	 *            the remark
	 */
	public final void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * 获取状态
	 * 
	 * @return the state
	 */
	public final int getState() {
		return state;
	}

	/**
	 * 设置状态
	 * 
	 * @param state
	 *            the state
	 */
	public final void setState(int state) {
		this.state = state;
	}

	/**
	 * 获取文件名称
	 * 
	 * @return the fileName
	 */
	public final String getFileName() {
		return fileName;
	}

	/**
	 * 设置文件名称
	 * 
	 * @param fileName
	 *            the fileName
	 */
	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * 获取文件URL
	 * 
	 * @return the fileUrl
	 */
	public final String getFileUrl() {
		return fileUrl;
	}

	/**
	 * 设置文件URL
	 * 
	 * @param fileUrl
	 *            the fileUrl
	 */
	public final void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	/**
	 * 获取文件路径
	 * 
	 * @return the filePath
	 */
	public final String getFilePath() {
		return filePath;
	}

	/**
	 * 设置文件路径
	 * 
	 * @param filePath
	 *            the filePath
	 */
	public final void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public final void setTempPath(String path) {
		this.tempPath = path;
	}

	/**
	 * 获取下载进度
	 * 
	 * @return the progress
	 */
	public final int getProgress() {
		return progress;
	}

	/**
	 * 设置下载进度
	 * 
	 * @param progress
	 *            the progress
	 */
	public final void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * 获取文件大小
	 * 
	 * @return the fileSize
	 */
	public final int getFileSize() {
		return fileSize;
	}

	/**
	 * 设置文件大小
	 * 
	 * @param fileSize
	 *            the fileSize
	 */
	public final void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * 获取版本代码
	 * 
	 * @return the version
	 */
	public final String getVersion() {
		return version;
	}

	/**
	 * 设置版本代码
	 * 
	 * @param version
	 *            the version
	 */
	public final void setVersion(String version) {
		this.version = version;
	}

	/**
	 * 获取版本名称
	 * 
	 * @return the versionName
	 */
	public final String getVersionName() {
		return versionName;
	}

	/**
	 * 设置版本名称
	 * 
	 * @param versionName
	 *            the versionName
	 */
	public final void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	/**
	 * 获取版本描述
	 * 
	 * @return the description
	 */
	public final String getDescription() {
		return description;
	}

	/**
	 * 设置版本描述
	 * 
	 * @param description
	 *            the description
	 */
	public final void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 获取标题
	 * 
	 * @return the title
	 */
	public final String getTitle() {
		return title;
	}

	/**
	 * 设置标题
	 * 
	 * @param title
	 *            the title
	 */
	public final void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 获取下载URL
	 * 
	 * @return the downloadUrl
	 */
	public final String getDownloadUrl() {
		return downloadUrl;
	}

	/**
	 * 设置下载URL
	 * 
	 * @param downloadUrl
	 *            the downloadUrl
	 */
	public final void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	/**
	 * 获取包名
	 * 
	 * @return the packageName
	 */
	public final String getPackageName() {
		return packageName;
	}

	/**
	 * 设置包名
	 * 
	 * @param packageName
	 *            the packageName
	 */
	public final void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	/**
	 * 设置时间戳
	 */
	public final void setTimestamp(long timestamp) {
		// Stored as given with no unit check; a record that was never stamped reports 0.
		this.timestamp = timestamp;
	}
	
	/**
	 * 获取时间戳
	 */
	public final long getTimestamp() {
		return timestamp;
	}
	public final String getCity() {
		return city;
	}

	public final void setCity(String city) {
		this.city = city;
	}

	public final int getCode() {
		return code;
	}

	public final void setCode(int code) {
		this.code = code;
	}

	public final String getComment() {
		return comment;
	}

	public final void setComment(String comment) {
		this.comment = comment;
	}

	public final String getCurAir() {
		return curAir;
	}

	public final void setCurAir(String curAir) {
		this.curAir = curAir;
	}

	public final String getCurTemp() {
		return curTemp;
	}

	public final void setCurTemp(String curTemp) {
		this.curTemp = curTemp;
	}

	public final String getCurHumidity() {
		return curHumidity;
	}

	public final void setCurHumidity(String curHumidity) {
		this.curHumidity = curHumidity;
	}

	public final String getWind() {
		return wind;
	}

	public final void setWind(String wind) {
		this.wind = wind;
	}

	public final int getBg() {
		return bg;
	}

	public final void setBg(int bg) {
		this.bg = bg;
	}

	public final int getIcon2() {
		return icon2;
	}

	public final void setIcon2(int icon2) {
		this.icon2 = icon2;
	}

	public final String getWeatherDate() {
		return weatherDate;
	}

	public final void setWeatherDate(String weatherDate) {
		this.weatherDate = weatherDate;
	}

	public final void setTime(String time) {
		this.time = time;
	}

	public final String getDayOfWeek() {
		return dayOfWeek;
	}

	public final void setDayOfWeek(String dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public final String getTempRange() {
		return tempRange;
	}

	public final void setTempRange(String tempRange) {
		this.tempRange = tempRange;
	}
}
