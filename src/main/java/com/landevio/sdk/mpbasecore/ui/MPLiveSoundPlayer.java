/*
 * Plays short prompt sounds from raw resources through one MediaPlayer it owns, releasing the old
 * player and creating a fresh one for each accepted request. All three playSound variants share
 * one gate: a request is taken when nothing is playing or force is true. On completion the player
 * is either released or, in loop mode, restarted two seconds later through mLoopHandler. When a
 * follow-up id is pending, it is posted to the caller's handler one second after completion.
 */
package com.landevio.sdk.mpbasecore.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.landevio.sdk.mpbasecore.util.MPLog;

/**
 * 播放Live过程中的提示语音
 */


public class MPLiveSoundPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private static final String TAG="MPLiveSoundPlayer";

    private MediaPlayer mPlayer;
    private Context mContext;
    /**
     * Only the msgid variant sets this; the other variants clear it when they take a request.
     */
    private boolean isNeedToSendMsgAfterPlayer=false;
    private int mMsgIdAfterPlayer;
    /**
     * Read at completion time, so the mode from the latest call applies to whatever sound is
     * playing then.
     */
    private boolean isLoop=false;
    /**
     * Message 1 restarts the current player, if there is one. The caller's handler, mHandler, gets
     * only the follow-up messages.
     */
    private Handler mLoopHandler=new Handler(){
      public void handleMessage(Message msg){
          switch (msg.what){
            case 1:
              if(mPlayer!=null){
                  mPlayer.start();
              }
            break;
          }
      }
    };
    private Handler mHandler;

    public MPLiveSoundPlayer(Context context,Handler handler){
      this.mContext=context;
      this.mHandler=handler;
    }

    public void releaseMediaPlayer(){
        if(mPlayer!=null) {
            if(mPlayer.isPlaying())
              mPlayer.stop();
            // After this call mPlayer is null, so further calls do nothing and playSound treats
            // the player as idle.
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }

    }

    /**
     * Plays a raw resource once. If a sound is still playing and force is false, the request is
     * ignored. MediaPlayer.create hands back a prepared player, so playback starts at once.
     */
    public void playSound(int rawid,boolean force){
        // This is set before the gate, so even an ignored request switches looping off for the
        // sound still playing.
        isLoop=false;
     if(mPlayer==null||(!mPlayer.isPlaying())||force){
         // An ignored request keeps the follow-up message of the sound still playing.
         isNeedToSendMsgAfterPlayer=false;
         releaseMediaPlayer();
         mPlayer=MediaPlayer.create(mContext,rawid);
         try{
             if(mPlayer!=null){
                 mPlayer.setOnCompletionListener(this);
                 mPlayer.setOnPreparedListener(this);
                 onPrepared(mPlayer);
             }
         }catch (IllegalStateException e){
             MPLog.e(TAG,"playSound->IllegalStateException:"+e);
         }
     }
    }

    public void playSound(int rawid,boolean force,boolean isLoop){
        // Like the one-shot variant, this changes loop mode even when the request is ignored.
        this.isLoop=isLoop;
        if(mPlayer==null||(!mPlayer.isPlaying())||force){
            isNeedToSendMsgAfterPlayer=false;
            releaseMediaPlayer();
            mPlayer=MediaPlayer.create(mContext,rawid);
            try{
                if(mPlayer!=null) {
                    mPlayer.setOnCompletionListener(this);
                    mPlayer.setOnPreparedListener(this);
                    onPrepared(mPlayer);
                }
            }catch (IllegalStateException e){
                MPLog.e(TAG,"playSound->IllegalStateException:"+e);
            }
        }
    }

    public void playSound(int rawid,boolean force,int msgid){
        // These are stored before the gate. An ignored request therefore posts msgid after one
        // second now, and again when the playing sound completes.
        isNeedToSendMsgAfterPlayer=true;
        mMsgIdAfterPlayer=msgid;
        isLoop=false;
        if(mPlayer==null||(!mPlayer.isPlaying())||force){
            releaseMediaPlayer();
            mPlayer=MediaPlayer.create(mContext,rawid);

            try{
                if(mPlayer!=null){
                    mPlayer.setOnCompletionListener(this);
                    mPlayer.setOnPreparedListener(this);
                    onPrepared(mPlayer);
                }
            }catch (IllegalStateException e){
                MPLog.e(TAG,"playSound->IllegalStateException:"+e);
            }
        }else{
            if(mHandler!=null)
               mHandler.sendEmptyMessageDelayed(msgid,1000);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if(mPlayer!=null) {
            mPlayer.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A looping player is kept rather than released, so message 1 can restart it 2000 ms
        // later.
        if (isLoop) {
            mLoopHandler.sendEmptyMessageDelayed(1,2000);
        } else
            releaseMediaPlayer();
        // This runs after any release, so the follow-up arrives with the player already freed in
        // one-shot mode.
        if(isNeedToSendMsgAfterPlayer){
            if(mHandler!=null)
               mHandler.sendEmptyMessageDelayed(mMsgIdAfterPlayer,1000 );
        }
    }



}
