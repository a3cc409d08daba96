package com.bratavik.hyr.driver.service.socket;

public class SocketConstants {
	public static final String IP = "203.0.113.10";
	public static final int PORT = 903;
}
