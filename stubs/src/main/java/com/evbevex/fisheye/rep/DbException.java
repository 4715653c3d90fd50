// Stand-in for the host application's API: a failure to read the repository database.
package com.evbevex.fisheye.rep;

public class DbException extends Exception {
}
