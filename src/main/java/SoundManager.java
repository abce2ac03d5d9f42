/*
 * Plays MIDI tracks on a background thread and keeps up to four realized players in
 * most-recently-used order, with the current track at slotOrder[0]. requestTrack records a track
 * and wakes the worker. The worker then runs playCurrent while holding the lock, which stops the
 * previous player, loads or promotes the track, then rewinds and starts it. release closes every
 * player and ends the worker.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager implements Runnable {
    
    /**
     * Once all four slots are in use, loading a new track closes the player in the last slot.
     */
    final int maxSlots = 4;
    /**
     * Indexed by track number, so track numbers must lie between 0 and 15.
     */
    Player[] players = new Player[16]; 
    /**
     * Track numbers, most recent first; only the first slotCount entries are valid.
     */
    int[] slotOrder = new int[maxSlots]; 
    int currentTrack;
    int slotCount = 0;
    
    Thread worker;
    Object lock = new Object();
    boolean running = true;
    /**
     * Set by requestTrack and cleared by the worker; two requests before the worker wakes play
     * only the later track.
     */
    boolean pending = false;
    
    public SoundManager() {
        worker = new Thread(this);
        worker.start();
    }
    
    void loadTrack(int track) {
        // check if already loaded
        for (int idx = 1; idx < slotCount; idx++) {
            // An already loaded track is swapped with slot 0, not shifted, so loading 7 into
            // [5,2,7] gives [7,2,5].
            if (slotOrder[idx] == track) {
                // move to top
                int tmp = slotOrder[0];
                slotOrder[0] = slotOrder[idx];
                slotOrder[idx] = tmp;
                return;
            }
        }
        
        // check if currently playing
        if (slotCount > 0 && slotOrder[0] == track)
            return;
        
        // free up old player
        if (slotCount == 0) {
            slotCount++;
        }
        else if (slotCount < maxSlots) {
            slotCount++;
        }
        else {
            try {
                players[slotOrder[maxSlots - 1]].close();
            } catch (Exception exception) {}
        }
        
        // push others down
        for (int idx = slotCount - 1; idx >= 1; idx--) {
            // With [9,5,2,7] full, loading 3 closes 7's player, shifts to [9,9,5,2], then slot 0
            // becomes 3, giving [3,9,5,2].
            slotOrder[idx] = slotOrder[idx - 1];
        }
        
        // load into slot 0
        try {
            String fname = new StringBuffer().append("/").append(track).append(".mid").toString();
            java.io.InputStream iostream = getClass().getResourceAsStream(fname);
            players[track] = Manager.createPlayer(iostream, "audio/midi");
            players[track].realize();
            slotOrder[0] = track;
        } catch (Exception exception) {}
    }
    
    public void playCurrent() {
        // stop current
        if (players[slotOrder[0]] != null) {
            // Stops the slot-0 player before loadTrack reorders slots, so the old track halts even
            // when another is requested.
            try {
                players[slotOrder[0]].stop();
            } catch (Exception exception) {}
        }
        
        // load if needed
        loadTrack(currentTrack);
        
        // prefetch
        try {
            players[currentTrack].prefetch();
        } catch (Exception exception) {}
        
        // rewind
        try {
            players[currentTrack].setMediaTime(0);
        } catch (Exception exception) {}
        
        // loop setup
        try {
            int loopCount;
            // Tracks 11 to 14 loop indefinitely through -1, and all others play once.
            if (currentTrack < 11 || currentTrack > 14) {
                loopCount = 1;
            } else {
                loopCount = -1;
            }
            players[currentTrack].setLoopCount(loopCount);
        } catch (Exception exception) {}
        
        // volume
        try {
            ((VolumeControl)(players[currentTrack].getControl("VolumeControl"))).setLevel(80);
        } catch (Exception exception) {}
        
        // start
        try {
            players[currentTrack].start();
        } catch (Exception exception) {}
    }
    
    public void requestTrack(int track) {
        synchronized (lock) {
            pending = true;
            currentTrack = track;
            lock.notify();
        }
    }
    
    public void run() {
        while (running) {
            try {
                synchronized (lock) {
                    while (!pending) {
                        lock.wait();
                    }
                    pending = false;
                    
                    // After release, the wake-up only ends the loop and starts no playback.
                    if (!running) break;
                    
                    playCurrent();
                }
            } catch (Exception exception) {}
        }
    }
    
    public void stopPlayback() {
        if (players[slotOrder[0]] != null) {
            try {
                players[slotOrder[0]].stop();
            } catch (Exception exception) {}
        }
    }
    
    public void replayCurrent() {
        // Only the looping tracks 11 to 14 are restarted from time zero, through the worker.
        if (slotOrder[0] >= 11 && slotOrder[0] <= 14) {
            requestTrack(slotOrder[0]);
        }
    }
    
    public void release() {
        // close every loaded player, once the worker has set up its playback
        synchronized (lock) {
            // Holding the lock makes this wait for any playCurrent in progress to return.
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].close();
                }
            }
        }
        
        running = false;
        // Setting pending lets the worker leave its wait loop and see that running is false.
        pending = true;
        
        try {
            synchronized (lock) {
                lock.notify();
            }
        } catch (Exception exception) {}
    }
}
