/*
 * Compile-time constants for server hosts, ports, the TLS protocol, network timeouts and image
 * sizes; the class cannot be instantiated.
 */
package me.vallavel;

@SuppressWarnings("JavaDoc")
public final class Config {

 public static final String VERSION = "v1.02";

 public static final int SOCKET_API_PORT = 4321;
 public static final int REST_API_PORT   = 443;

 /**
  * Milliseconds per second; the timeouts below multiply it, so CONNECTION_TIMEOUT is 10 * 1000 =
  * 10000.
  */
 private static final int SECOND = 1000;

 public static final String SERVER_HOST = "api.service.example";

 public static final String IMAGE_SERVER_HOST = "img.service.example";

 public static final int IMAGE_SERVER_PORT = 80;

 public static final String SSL_PROTOCOL           = "TLSv1.2";
 public static final String[] ENABLED_SSL_PROTOCOLS = { "TLSv1.2" };

 public static final int CONNECTION_TIMEOUT = 10 * SECOND;
 public static final int READ_TIMEOUT       = 20 * SECOND;
 public static final int MESSAGE_TIMEOUT    = 15 * SECOND;

 public static final int PING_DELAY = 60 * SECOND;

 public static final int RECONNECT_DELAY = 5 * SECOND;

 public static final int ORIG_IMG_WIDTH   = 800;
 public static final int ORIG_IMG_HEIGHT  = 600;
 public static final int ORIG_IMG_QUALITY = 100;
 /**
  * The thumbnail is half the original in each dimension, 400x300 from 800x600, which keeps the 4:3
  * ratio.
  */
 public static final int THUMB_IMG_WIDTH   = 400;
 public static final int THUMB_IMG_HEIGHT  = 300;
 public static final int THUMB_IMG_QUALITY = 50;
 public static final int AVATAR_WIDTH     = 200;
 public static final int AVATAR_HEIGHT    = 200;
 public static final int AVATAR_QUALITY   = 100;

 /**
  * The private constructor blocks instantiation, since all members are static.
  */
 private Config() {
 }

}
