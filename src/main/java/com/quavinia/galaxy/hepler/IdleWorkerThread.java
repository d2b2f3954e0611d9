package com.quavinia.galaxy.hepler;

/**
 * 空闲线程
 */
final class IdleWorkerThread extends Thread {
}
