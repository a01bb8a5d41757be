/*
 * Mutable holder for one item's name, numeric type, path, md5 string and URL, with plain getters
 * and setters that do no checks, so every value reads as null or 0 until it is set.
 */
package com.eltavo.freeme.model;

public final class ItemInfo {
	private String name;
	/**
	 * The type is a bare int with no range enforced here, and its meaning is left to whoever sets
	 * and reads it.
	 */
	private int type;
	private String path;
	/**
	 * Stored as given: nothing here computes, normalizes or compares the md5 text.
	 */
	private String md5;
	private String url;

	/**
	 * 获取条目名称
	 * 
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * 设置条目名称
	 * 
	 * @param name
	 *            the name
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * 获取条目类型
	 * 
	 * @return the type
	 */
	public final int getType() {
		return type;
	}

	/**
	 * 设置条目类型
	 * 
	 * @param type
	 *            the type
	 */
	public final void setType(int type) {
		this.type = type;
	}

	/**
	 * 获取条目下载地址
	 * 
	 * @return the path
	 */
	public final String getPath() {
		return path;
	}

	/**
	 * 设置条目下载地址
	 * 
	 * @param path
	 *            the path
	 */
	public final void setPath(String path) {
		this.path = path;
	}

	/**
	 * 获取条目md5值
	 * 
	 * @return the md5
	 */
	public final String getMd5() {
		return md5;
	}

	/**
	 * 设置条目md5值
	 * 
	 * @param md5
	 *            the md5
	 */
	public final void setMd5(String md5) {
		this.md5 = md5;
	}

	/**
	 * 获取条目URL
	 * 
	 * @return the url
	 */
	public final String getUrl() {
		return url;
	}

	/**
	 * 设置条目URL
	 * 
	 * @param url
	 *            the url
	 */
	public final void setUrl(String url) {
		this.url = url;
	}
}
