package com.dralevik.xdd_10.download;

/**
 * Update information. MyCenterWeb only holds a field of this type.
 */
public class UpdateInfo {
}
