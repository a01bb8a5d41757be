/*
 * Holds one stamp-source row as built by getActiveStamps.
 */
package com.eltavo.freeme.stamp;

/**
 * Id, name, source id and status can only be set here; only category, isStamp and address have
 * getters.
 */
public final class StampInfo{private int id;private String name;private int sourceId;private int categoryId;private int isStamp;private String infAddress;private int status;public final void setId(int id){this.id=id;}public final void setName(String name){this.name=name;}public final void setSourceId(int sourceId){this.sourceId=sourceId;}public final int getCategoryId(){return categoryId;}public final void setCategoryId(int categoryId){this.categoryId=categoryId;}public final int getIsStamp(){return isStamp;}public final void setIsStamp(int isStamp){this.isStamp=isStamp;}public final String getInfAddress(){return infAddress;}public final void setInfAddress(String infAddress){this.infAddress=infAddress;}public final void setStatus(int status){this.status=status;}}
