/*
 * Lists the callbacks a reward video ad can report: load and show outcomes, clicks, video
 * playback, landing page, the reward map and download progress. Several of them carry a text
 * message or a long time value.
 */
package com.ixvenor.wzb.listener;

import java.util.HashMap;

/**
 * Callbacks of a reward video ad.
 */
public interface IRewardVideoAdListener {
    void onAdSuccess();

    void onAdFailed(String errorMsg);

    void onAdShowFailed();

    void onAdClick(long time);

    void onVideoPlayStart();

    void onVideoPlayComplete();

    void onVideoPlayError(String errorMsg);

    void onVideoPlayClose(long time);

    void onAdPreSuccess();

    void onLandingPageOpen();

    void onLandingPageClose();

    void onReward(HashMap rewardInfo);

    void DownloadStart(String info);

    void DownloadFinished(String info);

    void DownloadFaild(String info);
}
