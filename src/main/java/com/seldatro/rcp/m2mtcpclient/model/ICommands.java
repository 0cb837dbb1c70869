/*
 * Short command codes numbered 0 to 5, held as interface constants.
 */
package com.seldatro.rcp.m2mtcpclient.model;

public interface ICommands 
{
	short RAW_DATA = 0;
	short GROUP_INFO = 1;
	short DEVICE_LIST = 2;
	short PING = 3;
	short PONG = 4;
	short FORCE_DISCONNECT = 5;
}
