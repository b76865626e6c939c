/*
 * Wraps a TablerListener so that events can be raised from any thread. Each method captures its
 * arguments in a Runnable, posts it to the handler and returns at once. The Runnable later calls
 * the method of the same name on the wrapped listener, so events reach it in the order the
 * handler's queue runs them. Arguments are captured as final references, and lists and byte arrays
 * are passed on without copying, so any change the caller makes to them before the Runnable runs
 * is what the wrapped listener sees.
 */
package com.pelverix.android.model;

import android.os.Handler;

import java.util.List;

/**
 * Forwards every callback to the wrapped listener on the thread of the given handler.
 */
public final class HandlerTablerListener implements TablerListener
{
    /**
     * Receives every forwarded call, but only from inside posted Runnables and never on the
     * calling thread.
     */
    private final TablerListener listener;
    /**
     * Sets the thread and queue on which the wrapped listener runs; each public method posts to it
     * exactly once per call.
     */
    private final Handler handler;

    /**
     * Neither argument is checked for null: a null handler fails on the first callback when post
     * is called, and a null listener fails later inside the posted Runnable on the handler's
     * thread.
     */
    public HandlerTablerListener(TablerListener listener, Handler handler)
    {
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public final void onReady()
    {
        // post only enqueues the Runnable and its boolean result is ignored, so if the handler's
        // looper is exiting the event is dropped without notice.
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onReady();
            }
        });
    }

    @Override
    public final void onError()
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onError();
            }
        });
    }

    @Override
    public final void onDisconnected()
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onDisconnected();
            }
        });
    }

    /**
     * roomId and the players list are captured by reference, so the listener receives the same
     * list object the caller passed.
     */
    @Override
    public final void onRoomDetails(final String roomId, final List<MatchPlayer> players)
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onRoomDetails(roomId, players);
            }
        });
    }

    @Override
    public final void onPlayerJoined(final MatchPlayer player)
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onPlayerJoined(player);
            }
        });
    }

    @Override
    public final void onPlayerLeft(final MatchPlayer player)
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onPlayerLeft(player);
            }
        });
    }

    /**
     * The millisecond count is a primitive, so its value is fixed when the event is posted, unlike
     * the list and array arguments of other callbacks.
     */
    @Override
    public final void onTimeLeft(final int timeLeftMs)
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onTimeLeft(timeLeftMs);
            }
        });
    }

    @Override
    public final void onRoomLockCanceled()
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onRoomLockCanceled();
            }
        });
    }

    @Override
    public final void onRandomSeed(final int seed)
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onRandomSeed(seed);
            }
        });
    }

    @Override
    public final void onGameStarted()
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onGameStarted();
            }
        });
    }

    @Override
    public final void onUserFinished()
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onUserFinished();
            }
        });
    }

    @Override
    public final void onGameFinished(final List<MatchPlayer> results)
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onGameFinished(results);
            }
        });
    }

    /**
     * The same byte array instance is handed over, so the caller must not reuse or overwrite the
     * buffer until the wrapped listener has run.
     */
    @Override
    public final void onTcpBroadcast(final byte[] buffer, final String userId)
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onTcpBroadcast(buffer, userId);
            }
        });
    }

    @Override
    public final void onUdpBroadcast(final byte[] buffer, final String userId)
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onUdpBroadcast(buffer, userId);
            }
        });
    }

    @Override
    public final void onRoomPulse(final List<PlayerState> playerStates)
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onRoomPulse(playerStates);
            }
        });
    }

    @Override
    public final void onSyncEventFired(final String eventName, final EventReason reason)
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onSyncEventFired(eventName, reason);
            }
        });
    }

    @Override
    public final void onPlayerUpdated(final MatchPlayer player)
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onPlayerUpdated(player);
            }
        });
    }
}
