package com.zalvovan.forum.network;

import com.zalvovan.ForumArticleType;
import com.zalvovan.Result;
import com.zalvovan.forum.Impl.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.security.InvalidParameterException;
import java.util.Map;

/**
 * Static helpers that build forum API URLs from a host and path ids and send them through
 * HttpAsyncTask. Ids are concatenated into the URL as given, with no encoding, so a null id
 * becomes the text "null" in the path.
 */
public class GuildNetwork {

    private static final String TAG = GuildNetwork.class.getName();

    /**
     * The session cookie header is added before execute, so every request carries the current
     * session. Synchronous failures are turned into a listener callback with an empty JSON body
     * "{}", so callers handle them on the same path as server responses.
     */
    private static void sendPacket(String targetUrl, String method, Map<String, String> data, HttpAsyncTask.HttpAsyncTaskListener listener) {

        HttpAsyncTask task = new HttpAsyncTask(targetUrl, method);

        try {
            task.addHeader("Cookie", SessionImpl.getInstance().getCookieString());

            // A null or empty map goes through the listener-only execute overload, so no request
            // body or parameters are sent at all.
            if (data != null && !data.isEmpty()) {
                task.execute(data, listener);
            } else {
                task.execute(listener);
            }
        } catch (InvalidParameterException e) {
            e.printStackTrace();
            if (listener != null) {
                Result result = new Result(196610, e.getMessage());
                listener.onReceive(result, "{}");
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if (listener != null) {
                Result result = new Result(196609, e.getMessage());
                listener.onReceive(result, "{}");
            }
        }
    }

    /**
     * News 등록 여부를 알 때 호출한다. (새로운 뉴스가 등록되었는지 여부)
     *
     * @param host     : API Gateway host
     * @param data     : 요청 파라미터(String, String)
     * @param authorId : O, String, 캐릭터 ID
     * @param listener
     */
    public static void isNews(String host, Map<String, String> data, String authorId, HttpAsyncTask.HttpAsyncTaskListener listener) {
        // An example is host "h" with authorId "c1", which gives "h/character/c1/news".
        String url = host + "/character/" + authorId + "/news";
        sendPacket(url, "GET", data, listener);
    }

    public static void createArticle(String host, String guid, final ForumArticleType articleType, Map<String, String> data, HttpAsyncTask.HttpAsyncTaskListener listener) {

        // articleType must be non-null, because it is dereferenced before the request is built.
        String url = host + "/guild/" + guid + "/article?type=" + articleType.getArticleTypeToString();
        sendPacket(url, "POST", data, listener);
    }

    /**
     * 포럼(서버)와 게임(서버) 동기화 : 플레이어 생성시 플레이어 저장
     *
     * @param playerId   O, String, 네트마블 권한ID
     * @param host     : API Gateway host
     * @param data   O, 게임에서 쓰이는 플레이어 정보(String, String)
     * @param listener : onReceive(Result result, String response)
     */
    public static void createGamePlayer(String host, String playerId, Map<String, String> data, HttpAsyncTask.HttpAsyncTaskListener listener) {
        // Create and update use the same "/player/info/{id}" path. Only the method differs, POST
        // here and PUT in updateGamePlayer.
        String url = host + "/player/info/" + playerId;
        sendPacket(url, "POST", data, listener);
    }

    /**
     * 서버동기화 : 플레이어 갱신시 플레이어 갱신(ex: 플레이어의 레벨 변경, 캐릭터 이동, 닉네임 변경, 아바타 변경 등)
     *
     * @param playerId   O, String, 네트마블 권한ID
     * @param host     : API Gateway host
     * @param data   O, 게임에서 쓰이는 플레이어 정보(String, String)
     * @param listener : onReceive(Result result, String response)
     */
    public static void updateGamePlayer(String host, String playerId, Map<String, String> data, HttpAsyncTask.HttpAsyncTaskListener listener) {
        String url = host + "/player/info/" + playerId;
        sendPacket(url, "PUT", data, listener);
    }

    /**
     * 포럼 플레이어 정보 요청
     *
     * @param host     : API Gateway host
     * @param playerID   O, String, 네트마블 권한ID
     * @param listener : onReceive(Result result, String response)
     */
    public static void requestGamePlayer(String host, String playerID, HttpAsyncTask.HttpAsyncTaskListener listener) {
        // This read uses "/player/{id}", not the "/player/info/{id}" path used by the writes.
        String url = host + "/player/" + playerID;
        sendPacket(url, "GET", null, listener);
    }

    /**
     * 길드에 멤버(캐릭터) 추가
     *
     * @param guildId  O, String, 포럼 길드 ID
     * @param host     : API Gateway host
     * @param data   O, 요청 파라미터(String, String)
     * @param listener : onReceive(Result result, String response)
     */
    public static void createGuildMember(String host, String guildId, Map<String, String> data, HttpAsyncTask.HttpAsyncTaskListener listener) {
        String url = host + "/guild/" + guildId + "/member";
        sendPacket(url, "POST", data, listener);
    }

    /**
     * 길드에 멤버(캐릭터) 탈퇴
     *
     * @param guildId          O, String, 포럼 길드 ID
     * @param charId           O, String, 포럼 캐릭터 ID
     * @param guildMemberCount O, int, 삭제 하고자 하는 길드의 멤버 수
     * @param host             : API Gateway host
     * @param listener         : onReceive(Result result, String response)
     */
    public static void withdrawGuildMember(String host, String guildId, String charId, int guildMemberCount, HttpAsyncTask.HttpAsyncTaskListener listener) {
        StringBuilder url = new StringBuilder();
        // The member count goes in the query string as a decimal int. For example guild "g", char
        // "c" and count 5 give "host/guild/g/member/c?guildMemberCount=5".
        url.append(host).append("/guild/").append(guildId).append("/member/").append(charId).append("?guildMemberCount=").append(guildMemberCount);
        sendPacket(url.toString(), "DELETE", null, listener);
    }

    /**
     * 포럼 길드 존재 여부 요청
     *
     * @param guildId  - O, String, 포럼 길드 ID
     * @param host     - API Gateway host
     * @param listener - onReceive(Result result, String response)
     */
    public static void isGuild(String host, String guildId, HttpAsyncTask.HttpAsyncTaskListener listener) {
        // The "type=check" query asks only whether the guild exists, on the same path that
        // updateGuild and closeGuild use.
        String url = host + "/guild/" + guildId + "?type=check";
        sendPacket(url, "GET", null, listener);
    }

    /**
     * 길드 생성
     *
     * @param host     - API Gateway host
     * @param data     - 요청 파라미터(String, String)
     * @param listener - onReceive(Result result, String response)
     */
    public static void createGuild(String host, Map<String, String> data, HttpAsyncTask.HttpAsyncTaskListener listener) {
        String url = host + "/guild";
        sendPacket(url, "POST", data, listener);
    }

    /**
     * 포럼 길드 정보수정
     *
     * @param guildId  - O, String, 포럼 길드 ID
     * @param host     - API Gateway host
     * @param data     - 요청 파라미터(String, String)
     * @param listener - onReceive(Result result, String response)
     */
    public static void updateGuild(String host, String guildId, Map<String, String> data, HttpAsyncTask.HttpAsyncTaskListener listener) {
        String url = host + "/guild/" + guildId;
        sendPacket(url, "PUT", data, listener);
    }

    /**
     * 포럼 길드 폐쇄
     *
     * @param guildId  - O, String, 포럼 길드 ID
     * @param host     - API Gateway host
     * @param charID   - String, 길드장 또는 모더레이터의 ID
     * @param listener - onReceive(Result result, String response)
     */
    public static void closeGuild(String host, String guildId, String charID, HttpAsyncTask.HttpAsyncTaskListener listener) {
        StringBuilder url = new StringBuilder();
        // DELETE sends no body, so the acting character id is passed as the "charId" query
        // parameter.
        url.append(host).append("/guild/").append(guildId).append("?charId=").append(charID);
        sendPacket(url.toString(), "DELETE", null, listener);
    }

    /**
     * 서버동기화 : 캐릭터 생성시 캐릭터 저장
     *
     * @param host     : API Gateway host
     * @param data     O, 요청 파라미터(String, String)
     * @param listener : onReceive(Result result, String response)
     */
    public static void createGameCharacter(String host, Map<String, String> data, HttpAsyncTask.HttpAsyncTaskListener listener) {
        String url = host + "/character";
        sendPacket(url, "POST", data, listener);
    }

    /**
     * 서버동기화 : 캐릭터 갱신시 캐릭터 갱신(ex: 캐릭터 레벨 변경, 캐릭터 이동, 닉네임 변경, 아바타 변경 등)
     *
     * @param charId   O, String, 캐릭터 ID
     * @param host     : API Gateway host
     * @param data     O, 요청 파라미터(String, String)
     * @param listener : onReceive(Result result, String response)
     */
    public static void updateGameCharacter(String host, String charId, Map<String, String> data, HttpAsyncTask.HttpAsyncTaskListener listener) {
        // update, delete and request all share "/character/{id}", and only the HTTP method tells
        // them apart.
        String url = host + "/character/" + charId;
        sendPacket(url, "PUT", data, listener);
    }

    public static void deleteGameCharacter(String host, String charId, HttpAsyncTask.HttpAsyncTaskListener listener) {
        String url = host + "/character/" + charId;
        sendPacket(url, "DELETE", null, listener);
    }

    /**
     * 포럼 캐릭터 정보 요청
     *
     * @param host        - API Gateway host
     * @param characterID - O, String, 캐릭터 ID
     * @param listener    - onReceive(Result result, String response)
     */
    public static void requestGameCharacter(String host, String characterID, HttpAsyncTask.HttpAsyncTaskListener listener) {
        String url = host + "/character/" + characterID;
        sendPacket(url, "GET", null, listener);
    }

    /**
     * 포럼 게시판 ID를 요청
     *
     * @param host     - API Gateway host
     * @param listener - onReceive(Result result, String response)
     */
    public static void officialCafeId(String host, HttpAsyncTask.HttpAsyncTaskListener listener) {
        String url = host + "/cafe/officialCafeId";
        sendPacket(url, "GET", null, listener);
    }

}
