/*
 * Plays notification sounds in one of two ways: bundled raw clips preloaded into a shared
 * SoundPool and addressed by the ID_ fields, or a ringtone given as a URI string and played by a
 * MediaPlayer on a background thread. initialize must be called before play: it stores the
 * context, then creates the pool and loads the clips only on its first run. play chooses the path
 * by whether the URI is empty, and deinitialize releases the pool and the players held in
 * _ringtones. The pool, the player maps and the active list are static and accessed under
 * _syncRoot.
 */
package ru.cylevel.cx.android.taxi.driver.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.taxi.driver.R;

public class Sounds
{
        /**
         * Null before initialize and after deinitialize; the clip path of play returns false while
         * it is null.
         */
        private static SoundPool soundPool;
        /**
         * Sample IDs returned by SoundPool.load and passed to play as id_; a later initialize that
         * builds a new pool reassigns them.
         */
        public static int ID_connection_established;
        public static int ID_connection_lost;
        public static int ID_message_new;
        public static int ID_order_assigned;
        public static int ID_order_closed;
        public static int ID_order_planned;
        public static int ID_order_new;
        public static int ID_changed_order_delivery;
        public static int ID_changed_order_destination;
        public static int ID_changed_order_delivery_time;
        public static int ID_order_for_reserve;
        public static int ID_order_hot;
        
        private static Context _context;
        private static HashMap<String, MediaPlayer> _ringtones;
        /**
         * Ringtone players that have been started and not yet stopped; each new ringtone stops all
         * of them first.
         */
        private static List<MediaPlayer> _activePlayers;
        /**
         * Each ringtone runs on a pool thread, so prepare and the sleep in PlayRingtoneTask never
         * block the caller of play.
         */
        private static final Executor _ringtoneExecutor = Executors.newCachedThreadPool();
        private static final Object _syncRoot = new Object(); 
        
        public static void initialize(final Context context_)
        {
        	// Set before the lock is taken; PlayRingtoneTask reads it on worker threads as the
        	// data source context.
        	_context = context_;
        	CxLog.d(30, "SoundManager.initialize: Before sync");
        	synchronized(_syncRoot)
        	{
	        	CxLog.d(30, "SoundManager.initialize: Inside sync");
	        	if(soundPool == null)
	        	{
	        		// At most 10 streams play at once, on the ring stream, with source quality 0.
	        		soundPool = new SoundPool(10, AudioManager.STREAM_RING, 0);
	                _ringtones = new HashMap<String, MediaPlayer>();
	                _activePlayers = new ArrayList<MediaPlayer>();
	                CxLog.d(10, "SoundManager.initialize: SoundPool created");
	                // SoundPool loads clips asynchronously, so a clip played before its load
	                // finishes can fail, and play then reports false.
	                ID_connection_established = soundPool.load(context_, R.raw.connection_established, 1);
	                ID_connection_lost = soundPool.load(context_, R.raw.connection_lost, 1);
	                ID_message_new = soundPool.load(context_, R.raw.message_new, 1);
	                ID_order_assigned = soundPool.load(context_, R.raw.order_assigned, 1);
	                ID_order_closed = soundPool.load(context_, R.raw.order_closed, 1);
	                ID_order_planned = soundPool.load(context_, R.raw.order_planned, 1);
	                ID_order_new = soundPool.load(context_, R.raw.order_new_xylophone, 1);
	                ID_changed_order_delivery = soundPool.load(context_, R.raw.changed_delivery, 1);
	                ID_changed_order_destination = soundPool.load(context_, R.raw.changed_destination, 1);
	                ID_changed_order_delivery_time = soundPool.load(context_, R.raw.changed_delivery_time, 1);
	                ID_order_for_reserve = soundPool.load(context_, R.raw.order_for_reserve, 1);
	                ID_order_hot = soundPool.load(context_, R.raw.order_hot, 1);
	                
	                CxLog.d(10, "SoundManager.initialize: Media loaded:");
	                CxLog.d(10, "ID_connection_established: " + ID_connection_established);
	                CxLog.d(10, "ID_connection_lost: " + ID_connection_lost);
	                CxLog.d(10, "ID_message_new: " + ID_message_new);
	                CxLog.d(10, "ID_order_assigned: " + ID_order_assigned);
	                CxLog.d(10, "ID_order_closed: " + ID_order_closed);
	                CxLog.d(10, "ID_order_planned: " + ID_order_planned);
	                CxLog.d(10, "ID_order_new: " + ID_order_new);
	                CxLog.d(10, "ID_changed_order_delivery: " + ID_changed_order_delivery);
	                CxLog.d(10, "ID_changed_order_destination: " + ID_changed_order_destination);
	                CxLog.d(10, "ID_changed_order_delivery_time: " + ID_changed_order_delivery_time);
	                CxLog.d(10, "ID_order_for_reserve: " + ID_order_for_reserve);
	                CxLog.d(10, "ID_order_hot: " + ID_order_hot);
	        	}
	        	else
	                CxLog.d(10, "SoundManager.initialize: SoundPool already exists");
	        	// The music stream volume is only logged; the catch-all keeps a failure here from
	        	// breaking initialisation.
	        	try
	        	{
	        		final AudioManager audioManager = (AudioManager)context_.getSystemService(Context.AUDIO_SERVICE);
	        		CxLog.d(10, "SoundManager.initialize: Volume index is {0} of {1}", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	        	}
	        	catch(Throwable th)
	        	{
	        		CxLog.d(10, th, "Unable to get sound pool volume index");
	        	}
        	}
        }
        
        public static void deinitialize()
        {
        	CxLog.d(30, "SoundManager.deinitialize: Before sync");
        	synchronized(_syncRoot)
        	{
	        	if(soundPool != null)
	        	{
	        		CxLog.d(30, "SoundManager.deinitialize: Inside sync");
		            try
		            {
		                    soundPool.release();
		            }
		            finally
		            {
		                    // Nulled in finally, so the pool counts as gone even if release
		                    // throws.
		                    soundPool = null;
		            }
		            CxLog.d(10, "SoundManager deinitialized");
	        	}
	        	if(_ringtones != null)
	        	{
		            for(final MediaPlayer player : _ringtones.values())
		            {
		            	// Each player is released on its own, so one failure does not stop the
		            	// others from being released.
		            	try
		            	{
		            		player.release();
		            	}
		            	catch(final Exception e)
		            	{
		            		CxLog.w(e, "Error while MediaPlayer release");
		            	}
		            }
	        	}
        	}
        }
        
        public static boolean play(final int id_, final String ringtoneURI_)
        {
            try
            {
            	// A null or empty URI selects the bundled clip path; any other string selects the
            	// ringtone path, and id_ is then unused.
            	if(ringtoneURI_ == null || ringtoneURI_.length() <= 0)
            	{
	            	CxLog.d(30, "SoundManager.play: Before sync");
	            	synchronized(_syncRoot)
	            	{
		            	CxLog.d(10, "SoundManager.play: Start ID=" + id_);
		                if(soundPool != null)
		                {
		                	boolean result;
		                    // Left and right volume 0.9, priority 1, no loop, normal rate; a
		                    // return value of 0 means the pool could not start the clip.
		                    final int soundID = soundPool.play(id_, 0.9f, 0.9f, 1, 0, 1);
		                    if(soundID == 0)
		                    {
		                    	result = false;
		                        CxLog.w("SoundManager.play: Unable to play sound with ID=" + id_);
		                    }
		                    else
		                    	result = true;
		                    return result;
		                }
		                CxLog.d(20, "SoundManager.play: Finish ID=" + id_);
	            	}
            	}
            	else
            	{
            		// A non-null _ringtones is the sign that initialize has run.
            		if(_context != null && _ringtones != null)
            		{
            			playRingtone(ringtoneURI_);
            			// True only means the task was queued; whether playback succeeds is not
            			// reported back.
            			return true;
            		}
            	}
                return false;
            }
            catch(Throwable ex)
            {
                // Any failure is logged and returned as false, so callers never receive an
                // exception.
                CxLog.w(ex, "SoundManager: Error while playing sound with ID=" + id_);
                return false;
            }
        }

        private static void playRingtone(final String ringtoneURI_)
        {
        	_ringtoneExecutor.execute(new PlayRingtoneTask(ringtoneURI_));
        }
        
        /**
         * Runs on an executor thread: parses the URI, prepares a player synchronously, stops the
         * other ringtones, plays, then sleeps before stopping and releasing its own player.
         */
        static class PlayRingtoneTask implements Runnable
        {
        	private final String _ringtoneURI;
        	public PlayRingtoneTask(final String ringtoneURI_)
        	{
        		_ringtoneURI = ringtoneURI_;
        	}
			@Override
			public void run()
			{
        		Uri ringtoneUri = null;
        		try
        		{
        			ringtoneUri = Uri.parse(_ringtoneURI);
        		}
    			catch(Exception e)
    			{
    				// A URI that fails to parse ends the task before any player is created.
    				CxLog.w(e, "Invalid ringtone URI: " + _ringtoneURI);
    				return;
    			}
        		try
        		{
        			final MediaPlayer mediaPlayer = new MediaPlayer();
        			try
        			{
        				mediaPlayer.setLooping(false);
        				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        				mediaPlayer.setDataSource(_context, ringtoneUri);
        				// prepare blocks only this worker thread.
        				mediaPlayer.prepare();
        				mediaPlayer.setLooping(false);
	        			final int playTime = Math.max(Math.min(1000, mediaPlayer.getDuration()), 5000);
	
	        			//останавливаем все проигрывающиеся сигналы
	        			stopActivePlayers();
	        			
	        			// The player joins _activePlayers only after stopActivePlayers has run, so
	        			// that pass never stops this player.
	        			mediaPlayer.start();
	        			final long sleepTime;
	        			//добавляем сигнал в список
	        			synchronized(_syncRoot)
	        			{
		        			_activePlayers.add(mediaPlayer);
		        			sleepTime = (playTime + 50);
	        			}
        				try
        				{
        					// A newer ringtone may stop this player during the sleep; the sleep
        					// still runs to its end, and stopPlayer then finds the player not
        					// playing.
        					Thread.sleep(sleepTime);
        				}
        				catch(InterruptedException e)
        				{
        					//игнорируем
        				}
        				stopPlayer(mediaPlayer);
        				
	        			//убираем сигнал из списка
	        			synchronized(_syncRoot)
	        			{
	        				// Removal takes place under _syncRoot because other tasks copy and
	        				// clear the list concurrently.
	        				_activePlayers.remove(mediaPlayer);
	        			}
        			}
        			finally
        			{
        				try
        				{
        					// In finally, so the player is released even when setDataSource,
        					// prepare or start throws.
        					mediaPlayer.release();
        				}
        				catch(Exception e)
        				{
        					CxLog.w("Unable to release MediaPlayer for ringtone:" + _ringtoneURI);
        				}
        			}
        		}
        		catch(Exception e)
        		{
        			CxLog.w(e, "Unable to play ringtone: " + _ringtoneURI);
        		}
			}
			
			private void stopActivePlayers()
			{
				final MediaPlayer[] mediaPlayers;
    			// The list is copied and cleared under the lock, then each copy is stopped outside
    			// it, so _syncRoot is not held while players stop.
    			synchronized(_syncRoot)
    			{
					if(_activePlayers.isEmpty())
						mediaPlayers = null;
					else
						mediaPlayers = _activePlayers.toArray(new MediaPlayer[_activePlayers.size()]);
					_activePlayers.clear();
    			}
				if(mediaPlayers != null)
				{
					for(MediaPlayer mediaPlayer : mediaPlayers)
					{
						stopPlayer(mediaPlayer);
					}
				}
			}
			
			private void stopPlayer(final MediaPlayer mediaPlayer_)
			{
				try
				{
					// stop is called only on a playing player; any error is only logged, so the
					// remaining players are still stopped.
					if(mediaPlayer_.isPlaying())
						mediaPlayer_.stop();
				}
				catch(Exception e)
				{
					CxLog.w("Unable to stop MediaPlayer for ringtone:" + _ringtoneURI);
				}
			}
			
        }

}
