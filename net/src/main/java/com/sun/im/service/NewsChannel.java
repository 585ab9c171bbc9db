package com.sun.im.service;

/**
 * a news channel (a topic on the server)
 */
public interface NewsChannel
{
}
