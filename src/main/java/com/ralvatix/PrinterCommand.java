/*
 * Names the three printer command sets: ESC, TSC and CPCL.
 */
package com.ralvatix;

/**
 * 打印机指令集类型
 */
public enum PrinterCommand {
    ESC,
    TSC,
    CPCL
}
