/*
 * Holds one row of the nearby table as built by getNearbyItems, with the logo as PNG bytes.
 */
package com.eltavo.freeme.nearby;

/**
 * Status can be set but has no getter; the logo stays null when the row had no blob.
 */
public final class NearbyInfo{private int id;private String name;private int status;private String logoUrl;private byte[] logo;private String radarElement;public final void setId(int id){this.id=id;}public final int getId(){return id;}public final void setName(String name){this.name=name;}public final String getName(){return name;}public final void setStatus(int status){this.status=status;}public final String getLogoUrl(){return logoUrl;}public final void setLogoUrl(String logoUrl){this.logoUrl=logoUrl;}public final void setLogo(byte[] logo){this.logo=logo;}public final byte[] getLogo(){return logo;}public final void setRadarElement(String radarElement){this.radarElement=radarElement;}public final String getRadarElement(){return radarElement;}}
