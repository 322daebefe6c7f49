/*
 * Exposes guild, player and character operations as static calls that forward to the GuildImpl
 * singleton and return each outcome through a caller-supplied listener. Every call follows the
 * same path. It logs a start message and reads the current Activity from the ActivityManager
 * singleton. If no Activity is available, it stops and reports the shared error code at once.
 * Otherwise it wraps the caller's listener so that GuildImpl's reply is logged and then re-posted
 * to that Activity's UI thread. No state is shared between calls apart from the two singletons,
 * and the methods impose no call order on each other.
 */
package com.zalvovan;

import android.app.Activity;
import android.util.Log;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.forum.Impl.GuildImpl;

/**
 * The type Forum guild.
 */
public class ForumGuild {
    /**
     * Log tag shared by every start, end and error message, taken from the class's fully qualified
     * name so all three kinds of message can be filtered together.
     */
    private static final String TAG = ForumGuild.class.getName();

    /**
     * The interface Create article listener.
     */
    public interface CreateArticleListener {
        /**
         * On received.
         *
         * @param result    the result
         * @param articleId the article id
         * @param bbsId     the bbs id
         */
        void onReceived(Result result, long articleId, long bbsId);
    }

    /**
     * Forwards the article request for guildId to GuildImpl. The caller receives the new article
     * number and category number, in that order, as the second and third callback arguments.
     */
    public static void createGuildArticle(String guildId, ForumArticleParameter parameter, CreateArticleListener createArticleListener) {
        Log.d(TAG, "'createGuildArticle' function start");
        // The Activity is captured once, here, and is used later to deliver the callback. A
        // different Activity becoming current before GuildImpl replies does not change where the
        // result is posted.
        final Activity Instance = ActivityManager.getInstance().getActivity();

        // This check must come before the wrapper is built, because the wrapper dereferences the
        // captured Activity; without the early return a null Activity would fail inside
        // runOnUiThread.
        if (Instance == null) {
            Log.e(TAG, "Activity is null");
            if (createArticleListener != null) {
                // Error code 196610 with this message is the same pair produced by every method in
                // this class when no Activity is available.
                Result errorResult = new Result(196610, "Activity is null");
                // The error is delivered synchronously on the calling thread, before this method
                // returns and not through the UI thread, with -1 in place of both numeric ids.
                createArticleListener.onReceived(errorResult, -1, -1);
            }
            return;
        }

        // The wrapper is what GuildImpl actually receives. The caller's listener is only reached
        // through it, so GuildImpl never sees the caller's object directly.
        CreateArticleListener listener = new CreateArticleListener() {
            @Override
            public void onReceived(Result result, long articleNo, long categoryNo) {
                // The end message is logged even when the caller passed no listener, so the log
                // still shows the request completing.
                Log.d(TAG, "'createGuildArticle' function end");
                if (createArticleListener != null) {
                    // runOnUiThread queues the callback on the main thread, or runs it immediately
                    // when GuildImpl's reply already arrives on that thread. Caller code may
                    // therefore touch views safely from the callback.
                    Instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createArticleListener.onReceived(result, articleNo, categoryNo);
                        }
                    });
                }
            }
        };

        // GuildImpl is called even with a null caller listener, so the request is still carried
        // out and its outcome is simply dropped after logging.
        GuildImpl.getInstance().createArticle(guildId, parameter, listener);
    }

    /**
     * The interface Create game player listener.
     */
    public interface CreateGamePlayerListener {
        /**
         * On received.
         *
         * @param result the result
         */
        void onReceived(Result result);
    }

    /**
     * Sends the player parameters to GuildImpl for creation and reports only a Result, with no
     * data returned.
     */
    public static void createGamePlayer(ForumPlayerParameter forumPlayerParameter, CreateGamePlayerListener createGamePlayerListener) {
        Log.d(TAG, "'createGamePlayer' function start");
        final Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (createGamePlayerListener != null) {
                Result errorResult = new Result(196610, "Activity is null");
                // With no Activity, this fires synchronously on the caller's thread rather than
                // being posted, unlike the success path.
                createGamePlayerListener.onReceived(errorResult);
            }
            return;
        }

        // Captures both the caller's listener and the Activity from the enclosing scope; both are
        // final or effectively final, as anonymous classes require.
        CreateGamePlayerListener listener = new CreateGamePlayerListener() {
            @Override
            public void onReceived(Result result) {
                Log.d(TAG, "'createGamePlayer' function end");
                if (createGamePlayerListener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createGamePlayerListener.onReceived(result);
                        }
                    });
                }
            }
        };

        // Control returns to the caller right after this call; the outcome arrives later through
        // the wrapper.
        GuildImpl.getInstance().createGamePlayer(forumPlayerParameter, listener);
    }

    /**
     * The interface Update game player listener.
     */
    public interface UpdateGamePlayerListener {
        /**
         * On received.
         *
         * @param result the result
         */
        void onReceived(Result result);
    }

    /**
     * Works the same way as createGamePlayer but delegates to GuildImpl's update operation with
     * the same parameter type.
     */
    public static void updateGamePlayer(ForumPlayerParameter forumPlayerParameter, UpdateGamePlayerListener updateGamePlayerListener) {
        Log.d(TAG, "'updateGamePlayer' function start");
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (updateGamePlayerListener != null) {
                Result errorResult = new Result(196610, "Activity is null");
                // Only a Result is passed, so a caller cannot tell this early failure from a
                // GuildImpl failure except by its code and message.
                updateGamePlayerListener.onReceived(errorResult);
            }
            return;
        }

        UpdateGamePlayerListener listener = new UpdateGamePlayerListener() {
            @Override
            public void onReceived(Result result) {
                Log.d(TAG, "'updateGamePlayer' function end");
                if (updateGamePlayerListener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateGamePlayerListener.onReceived(result);
                        }
                    });
                }
            }
        };

        // The wrapper, not the caller's listener, is handed over, which keeps the logging and
        // thread hop in place.
        GuildImpl.getInstance().updateGamePlayer(forumPlayerParameter, listener);
    }

    /**
     * The interface Request game player listener.
     */
    public interface RequestGamePlayerListener {
        /**
         * On received.
         *
         * @param result the result
         * @param player the player
         */
        void onReceived(Result result, ForumPlayerParameter player);
    }

    /**
     * Takes no input; GuildImpl supplies the player data, which is passed back through the second
     * callback argument.
     */
    public static void requestGamePlayer(RequestGamePlayerListener requestGamePlayerListener) {
        Log.d(TAG, "'requestGamePlayer' function start");
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (requestGamePlayerListener != null) {
                Result errorResult = new Result(196610, "Activity is null");
                // A freshly constructed, empty ForumPlayerParameter is passed instead of null, so
                // callers can read the player object without a null check even on failure.
                requestGamePlayerListener.onReceived(errorResult, new ForumPlayerParameter());
            }
            return;
        }

        RequestGamePlayerListener listener = new RequestGamePlayerListener() {
            @Override
            public void onReceived(Result result, ForumPlayerParameter forumPlayerParameter) {
                Log.d(TAG, "'requestGamePlayer' function end");
                if (requestGamePlayerListener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The player object from GuildImpl is forwarded unchanged.
                            requestGamePlayerListener.onReceived(result, forumPlayerParameter);
                        }
                    });
                }
            }
        };

        // No arguments besides the wrapper, so whatever identifies the player is resolved inside
        // GuildImpl.
        GuildImpl.getInstance().requestGamePlayer(listener);
    }

    /**
     * The interface Create guild member listener.
     */
    public interface CreateGuildMemberListener {
        /**
         * On received.
         *
         * @param result the result
         */
        void onReceived(Result result);
    }

    /**
     * Forwards both the character parameters and the caller-supplied member count to GuildImpl
     * unchanged. This method does not check the count, so zero or negative values pass straight
     * through.
     */
    public static void createGuildMember(ForumCharacterParameter forumCharacterParameter, int guildMemberCount, CreateGuildMemberListener createGuildMemberListener) {
        Log.d(TAG, "'createGuildMember' function start");
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (createGuildMemberListener != null) {
                Result errorResult = new Result(196610, "Activity is null");
                // Same synchronous failure path as the other methods, with no data argument to
                // fill.
                createGuildMemberListener.onReceived(errorResult);
            }
            return;
        }

        CreateGuildMemberListener listener = new CreateGuildMemberListener() {
            @Override
            public void onReceived(Result result) {
                Log.d(TAG, "'createGuildMember' function end");
                if (createGuildMemberListener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createGuildMemberListener.onReceived(result);
                        }
                    });
                }
            }
        };

        // Argument order must match GuildImpl's signature: parameters, count, then listener.
        GuildImpl.getInstance().createGuildMember(forumCharacterParameter, guildMemberCount, listener);
    }

    /**
     * The interface Update guild member listener.
     */
    public interface UpdateGuildMemberListener {
        /**
         * On received.
         *
         * @param result the result
         */
        void onReceived(Result result);
    }

    /**
     * The interface Withdraw user listener.
     */
    public interface WithdrawUserListener {
        /**
         * On received.
         *
         * @param result the result
         */
        void onReceived(Result result);
    }

    /**
     * Sends the guild id, the character id and a member count to GuildImpl. The reply type is
     * WithdrawUserListener, not the update-member listener declared just above.
     */
    public static void withdrawGuildMember(String guildId, String characterId, int guildMemberCount, WithdrawUserListener withdrawUserListener) {
        Log.d(TAG, "'withdrawGuildMember' function start");
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (withdrawUserListener != null) {
                Result errorResult = new Result(196610, "Activity is null");
                // Reported immediately when there is no Activity; none of the three inputs are
                // inspected first.
                withdrawUserListener.onReceived(errorResult);
            }
            return;
        }

        WithdrawUserListener listener = new WithdrawUserListener() {
            @Override
            public void onReceived(Result result) {
                Log.d(TAG, "'withdrawGuildMember' function end");
                if (withdrawUserListener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            withdrawUserListener.onReceived(result);
                        }
                    });
                }
            }
        };

        // All three identifying values are passed through as given; null or empty ids are not
        // rejected here.
        GuildImpl.getInstance().withdrawGuildMember(guildId, characterId, guildMemberCount, listener);
    }

    /**
     * The interface Check guild existence listener.
     */
    public interface CheckGuildExistenceListener {
        /**
         * On received.
         *
         * @param result  the result
         * @param isGuild whether the guild exists
         */
        void onReceived(Result result, boolean isGuild);
    }

    /**
     * Asks GuildImpl whether guildId refers to a guild and delivers a flag alongside the Result.
     */
    public static void checkGuildExistence(String guildId, CheckGuildExistenceListener checkGuildExistenceListener) {
        Log.d(TAG, "'checkGuildExistence' function start");
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (checkGuildExistenceListener != null) {
                Result errorResult = new Result(196610, "Activity is null");
                // On this failure the flag is false, so callers must check the Result before
                // reading a false as "guild does not exist".
                checkGuildExistenceListener.onReceived(errorResult, false);
            }
            return;
        }

        CheckGuildExistenceListener listener = new CheckGuildExistenceListener() {
            @Override
            public void onReceived(Result result, boolean isGuild) {
                Log.d(TAG, "'checkGuildExistence' function end");
                if (checkGuildExistenceListener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both the Result and the flag reach the caller in the same callback
                            // on the UI thread.
                            checkGuildExistenceListener.onReceived(result, isGuild);
                        }
                    });
                }
            }
        };
        // The delegate method is named isGuild, although the public name here is
        // checkGuildExistence.
        GuildImpl.getInstance().isGuild(guildId, listener);
    }

    /**
     * The interface Create guild listener.
     */
    public interface CreateGuildListener {
        /**
         * On received.
         *
         * @param result the result
         */
        void onReceived(Result result);
    }

    /**
     * Hands the whole guild parameter object to GuildImpl for creation; only success or failure
     * comes back.
     */
    public static void createGuild(ForumGuildParameter forumGuildParameter, CreateGuildListener createGuildListener) {
        Log.d(TAG, "'createGuild' function start");
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (createGuildListener != null) {
                Result errorResult = new Result(196610, "Activity is null");
                // Failure is reported before any attempt to reach GuildImpl, so nothing is created
                // in this case.
                createGuildListener.onReceived(errorResult);
            }
            return;
        }

        CreateGuildListener listener = new CreateGuildListener() {
            @Override
            public void onReceived(Result result) {
                Log.d(TAG, "'createGuild' function end");
                if (createGuildListener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createGuildListener.onReceived(result);
                        }
                    });
                }
            }
        };

        // The parameter object is passed by reference; any later changes the caller makes to it
        // are visible to GuildImpl if read after this call.
        GuildImpl.getInstance().createGuild(forumGuildParameter, listener);
    }

    /**
     * The interface Update guild info listener.
     */
    public interface UpdateGuildInfoListener {
        /**
         * On received.
         *
         * @param result the result
         */
        void onReceived(Result result);
    }

    /**
     * Uses the same parameter type as createGuild but routes to GuildImpl's update operation and
     * reports through UpdateGuildInfoListener.
     */
    public static void updateGuild(ForumGuildParameter forumGuildParameter, UpdateGuildInfoListener updateGuildInfoListener) {
        Log.d(TAG, "'updateGuild' function start");
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (updateGuildInfoListener != null) {
                Result errorResult = new Result(196610, "Activity is null");
                updateGuildInfoListener.onReceived(errorResult);
            }
            return;
        }

        UpdateGuildInfoListener listener = new UpdateGuildInfoListener() {
            @Override
            public void onReceived(Result result) {
                Log.d(TAG, "'updateGuild' function end");
                if (updateGuildInfoListener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateGuildInfoListener.onReceived(result);
                        }
                    });
                }
            }
        };

        // Delegation happens only when an Activity exists, matching every other method here.
        GuildImpl.getInstance().updateGuild(forumGuildParameter, listener);
    }

    /**
     * The interface Close guild listener.
     */
    public interface CloseGuildListener {
        /**
         * On received.
         *
         * @param result the result
         */
        void onReceived(Result result);
    }

    /**
     * Needs both the guild id and a character id; both go to GuildImpl unchanged.
     */
    public static void closeGuild(String guildId, String characterId, CloseGuildListener closeGuildListener) {
        Log.d(TAG, "'closeGuild' function start");
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (closeGuildListener != null) {
                Result errorResult = new Result(196610, "Activity is null");
                closeGuildListener.onReceived(errorResult);
            }
            return;
        }

        CloseGuildListener listener = new CloseGuildListener() {
            @Override
            public void onReceived(Result result) {
                Log.d(TAG, "'closeGuild' function end");
                if (closeGuildListener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeGuildListener.onReceived(result);
                        }
                    });
                }
            }
        };

        // As elsewhere, a null caller listener does not stop the close request from being sent.
        GuildImpl.getInstance().closeGuild(guildId, characterId, listener);
    }

    /**
     * The interface Create game character listener.
     */
    public interface CreateGameCharacterListener {
        /**
         * On received.
         *
         * @param result the result
         */
        void onReceived(Result result);
    }

    /**
     * Forwards character parameters for creation; the same ForumCharacterParameter type is used by
     * createGuildMember and updateGameCharacter.
     */
    public static void createGameCharacter(ForumCharacterParameter forumCharacterParameter, CreateGameCharacterListener createGameCharacterListener) {
        Log.d(TAG, "'createGameCharacter' function start");
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (createGameCharacterListener != null) {
                Result errorResult = new Result(196610, "Activity is null");
                createGameCharacterListener.onReceived(errorResult);
            }
            return;
        }

        CreateGameCharacterListener listener = new CreateGameCharacterListener() {
            @Override
            public void onReceived(Result result) {
                Log.d(TAG, "'createGameCharacter' function end");
                if (createGameCharacterListener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createGameCharacterListener.onReceived(result);
                        }
                    });
                }
            }
        };

        // Reply delivery follows the shared wrapper path: log, then post to the captured Activity.
        GuildImpl.getInstance().createGameCharacter(forumCharacterParameter, listener);
    }

    /**
     * The interface Update game character listener.
     */
    public interface UpdateGameCharacterListener {
        /**
         * On received.
         *
         * @param result the result
         */
        void onReceived(Result result);
    }

    /**
     * Same flow as createGameCharacter, differing only in the GuildImpl method and listener type.
     */
    public static void updateGameCharacter(ForumCharacterParameter forumCharacterParameter, UpdateGameCharacterListener updateGameCharacterListener) {
        Log.d(TAG, "'updateGameCharacter' function start");
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (updateGameCharacterListener != null) {
                Result errorResult = new Result(196610, "Activity is null");
                updateGameCharacterListener.onReceived(errorResult);
            }
            return;
        }

        UpdateGameCharacterListener listener = new UpdateGameCharacterListener() {
            @Override
            public void onReceived(Result result) {
                Log.d(TAG, "'updateGameCharacter' function end");
                if (updateGameCharacterListener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateGameCharacterListener.onReceived(result);
                        }
                    });
                }
            }
        };

        // Nothing is returned to the caller directly; all feedback comes through the listener.
        GuildImpl.getInstance().updateGameCharacter(forumCharacterParameter, listener);
    }

    /**
     * The interface Delete game character listener.
     */
    public interface DeleteGameCharacterListener {
        /**
         * On received.
         *
         * @param result the result
         */
        void onReceived(Result result);
    }

    /**
     * Takes only a character id; no other character data is needed for this request.
     */
    public static void deleteGameCharacter(String characterId, DeleteGameCharacterListener deleteGameCharacterListener) {
        Log.d(TAG, "'deleteGameCharacter' function start");
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (deleteGameCharacterListener != null) {
                Result errorResult = new Result(196610, "Activity is null");
                deleteGameCharacterListener.onReceived(errorResult);
            }
            return;
        }

        DeleteGameCharacterListener listener = new DeleteGameCharacterListener() {
            @Override
            public void onReceived(Result result) {
                Log.d(TAG, "'deleteGameCharacter' function end");
                if (deleteGameCharacterListener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deleteGameCharacterListener.onReceived(result);
                        }
                    });
                }
            }
        };

        // The id is not checked for null or empty here before being sent.
        GuildImpl.getInstance().deleteGameCharacter(characterId, listener);
    }

    /**
     * The interface Request game character listener.
     */
    public interface RequestGameCharacterListener {
        /**
         * On received.
         *
         * @param result    the result
         * @param parameter the param
         */
        void onReceived(Result result, ForumCharacterParameter parameter);
    }

    /**
     * Looks up one character by characterID and hands its data back as the callback's second
     * argument.
     */
    public static void requestGameCharacter(String characterID, RequestGameCharacterListener requestGameCharacterListener) {
        Log.d(TAG, "'requestGameCharacter' function start");
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (requestGameCharacterListener != null) {
                Result errorResult = new Result(196610, "Activity is null");
                // An empty ForumCharacterParameter stands in for the data on failure so the second
                // argument is never null on this path.
                requestGameCharacterListener.onReceived(errorResult, new ForumCharacterParameter());
            }
            return;
        }

        RequestGameCharacterListener listener = new RequestGameCharacterListener() {
            @Override
            public void onReceived(Result result, ForumCharacterParameter parameter) {
                Log.d(TAG, "'requestGameCharacter' function end");
                if (requestGameCharacterListener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestGameCharacterListener.onReceived(result, parameter);
                        }
                    });
                }
            }
        };

        // The character data the caller receives is whatever object GuildImpl passes to the
        // wrapper.
        GuildImpl.getInstance().requestGameCharacter(characterID, listener);
    }

    /**
     * The interface Official cafe id listener.
     */
    public interface OfficialCafeIdListener {
        /**
         * On received.
         *
         * @param result the result
         * @param cafeId the official cafe id
         */
        void onReceived(Result result, String cafeId);
    }

    /**
     * Needs no input; GuildImpl produces the cafe id string returned with the Result.
     */
    public static void officialCafeId(OfficialCafeIdListener officialCafeIdListener) {
        Log.d(TAG, "'officialCafeId' function start");
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (officialCafeIdListener != null) {
                Result errorResult = new Result(196610, "Activity is null");
                // A non-null string is passed on failure, so callers must rely on the Result, not
                // the string, to detect the error.
                officialCafeIdListener.onReceived(errorResult, "");
            }
            return;
        }

        OfficialCafeIdListener listener = new OfficialCafeIdListener() {
            @Override
            public void onReceived(Result result, String cafeId) {
                Log.d(TAG, "'officialCafeId' function end");
                if (officialCafeIdListener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            officialCafeIdListener.onReceived(result, cafeId);
                        }
                    });
                }
            }
        };

        // This is the only step that can produce a real cafe id.
        GuildImpl.getInstance().officialCafeId(listener);
    }

    /**
     * The interface Check connection account listener.
     */
    public interface CheckConnectionAccountListener {
        /**
         * On received.
         *
         * @param result    the result
         * @param player    the player
         * @param connected the connected flag
         */
        void onReceived(Result result, ForumPlayerParameter player, boolean connected);
    }

    /**
     * The interface Is news listener.
     */
    public interface IsNewsListener {
        /**
         * On received.
         *
         * @param result    the result
         * @param totalSize the total size
         * @param isNews    the is news
         */
        void onReceived(Result result, int totalSize, boolean isNews);
    }

    /**
     * Is news.
     *
     * @param type           the type
     * @param characterId    the character id
     * @param isNewsListener the is news listener
     */
    public static void isNews(ForumCommunityType type, final String characterId, final IsNewsListener isNewsListener) {
        // Passes the community type and character id through to GuildImpl and returns a size and a
        // flag. Unlike the other methods, both inputs and the listener are declared final.
        Log.d(TAG, "'isNews' function start");
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (isNewsListener != null) {
                Result errorResult = new Result(196610, "Activity is null");
                // The failure path reports a size of 0 and a false flag alongside the error
                // Result.
                isNewsListener.onReceived(errorResult, 0, false);
            }
            return;
        }

        // The wrapper names the second value size, but it is forwarded positionally as the
        // caller's totalSize argument.
        IsNewsListener listener = new IsNewsListener() {
            @Override
            public void onReceived(Result result, int size, boolean isNews) {
                Log.d(TAG, "'isNews' function end");
                if (isNewsListener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isNewsListener.onReceived(result, size, isNews);
                        }
                    });
                }
            }
        };

        // The type enum is passed as is; a null type is not checked here.
        GuildImpl.getInstance().isNews(type, characterId, listener);
    }

}
