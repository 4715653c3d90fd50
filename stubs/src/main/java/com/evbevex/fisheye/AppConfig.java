// Stand-in for the host application's API: a class of the host application, loaded by its class loader.
package com.evbevex.fisheye;

public class AppConfig {
}
