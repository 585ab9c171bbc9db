// Stand-in for the messaging server's provider SPI: the part of an archive provider told of polls and answers.
package com.sun.im.provider;

import com.sun.im.service.Poll;

public interface PollArchiveProvider {
    void newPoll(String originator, Poll poll);

    void pollAnswer(String originator, String pollId, String answer);
}
