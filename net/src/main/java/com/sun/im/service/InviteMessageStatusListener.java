package com.sun.im.service;

/**
 * handed with an invitation; the conference does not report to it
 */
public interface InviteMessageStatusListener
{
}
