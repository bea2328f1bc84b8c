/*
 * Enum of six compression levels, stored into AccessConfig by FWMobService.setCompressionLevel.
 */
package cn.com.telnotor.fwmob.client;

public enum CompressionLevel {
	O, H, M, L, D, W
}
