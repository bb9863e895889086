/*
 * Stand-in for the HMS update SDK's description of an available update (not served by Maven
 * Central).
 */
package com.huawei.updatesdk.service.appmgr.bean;

import java.io.Serializable;

public class ApkUpgradeInfo implements Serializable {
}
