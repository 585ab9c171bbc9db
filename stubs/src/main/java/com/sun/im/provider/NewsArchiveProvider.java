// Stand-in for the messaging server's provider SPI: the part of an archive provider told of news channels.
package com.sun.im.provider;

import com.sun.im.service.ReadOnlyMessage;

public interface NewsArchiveProvider {
    void onNewsMessage(String address, ReadOnlyMessage message);

    void onSubscribe(String address, String uid);

    void onUnsubscribe(String address, String uid);
}
