/*
 * Enum of three header compression types, set and read through FWMobService into AccessConfig.
 */
package cn.com.telnotor.fwmob.client;

public enum FWMobHeaderCompressionType {
	M, m, N
}
