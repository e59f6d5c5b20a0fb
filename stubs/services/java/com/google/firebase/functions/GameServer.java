// Stand-in for the game's server, the backend of its Cloud Functions (not rebuilt): FirebaseFunctions' default
// server. It keeps players, their pending rewards and the gifts in memory and computes every answer from the
// requests. A success answers {"response": value}; an error is thrown with the JSON message the client parses.
package com.google.firebase.functions;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer implements FirebaseFunctions.Server {
    private static final GameServer instance = new GameServer();
    /** The functions it serves, under the names that AndroidWrapper.GetConstant gives for them. */
    private static final List<String> FUNCTIONS = Arrays.asList("FirebaseFunction_AddGift", "FirebaseFunction_RegisterPlayer",
            "FirebaseFunction_GetPlayerInfo", "FirebaseFunction_EditPlayerInfo", "FirebaseFunction_SendReward",
            "FirebaseFunction_ConsumeRewards");
    private static final String[] PLAYER_FIELDS = {"referrerId", "language", "timeZone", "fcmToken"};

    private final Map<Object, Map<String, Object>> players = new HashMap<>();
    private final Map<Object, Map<String, Integer>> rewards = new HashMap<>();
    private final Map<Object, Map<String, Object>> gifts = new HashMap<>();

    public static GameServer getInstance() {
        return instance;
    }

    /** Forgets every player and gift. */
    public synchronized void reset() {
        players.clear();
        rewards.clear();
        gifts.clear();
    }

    /** The server's gift table: AddGift answers this gift for its code. */
    public synchronized void addGift(String code, int gold, int jelly, String image, float imageWidth, float imageHeight, String title, String description, boolean shareable) {
        Map<String, Object> gift = new LinkedHashMap<>();
        gift.put("code", code);
        gift.put("gold", gold);
        gift.put("jelly", jelly);
        gift.put("image", image);
        gift.put("imageWidth", imageWidth);
        gift.put("imageHeight", imageHeight);
        gift.put("title", title);
        gift.put("description", description);
        gift.put("shareable", shareable);
        gifts.put(code, gift);
    }

    @Override
    public synchronized Object call(String name, Object data) throws Exception {
        Map<?, ?> request = (Map<?, ?>) data;
        Object playerId = request.get("playerId");
        if (!FUNCTIONS.contains(name)) {
            throw error(5, "not-found");
        }
        if (playerId == null) {
            throw error(3, "invalid-argument");
        }
        Map<String, Object> player = players.get(playerId);
        Map<String, Integer> pending = rewards.get(playerId);
        Object response = null;
        switch (name) {
            case "FirebaseFunction_AddGift":
                response = gifts.get(request.get("code"));
                break;
            case "FirebaseFunction_RegisterPlayer":
                if (player == null) {
                    Map<String, Integer> referrer = rewards.get(request.get("referrerId"));
                    if (referrer != null) {
                        referrer.put("referrer", referrer.get("referrer") + 1);
                    }
                    player = new LinkedHashMap<>();
                    player.put("id", playerId);
                    players.put(playerId, player);
                    rewards.put(playerId, pending = new LinkedHashMap<>());
                    pending.put("referrer", 0);
                    pending.put("activity", 0);
                }
                // A known player keeps its record; new or known, the player takes the given fields, as in EditPlayerInfo.
            case "FirebaseFunction_EditPlayerInfo":
                if (player != null) {
                    for (String field : PLAYER_FIELDS) {
                        if (request.containsKey(field)) {
                            player.put(field, request.get(field));
                        }
                    }
                }
                // Both answer the record, as GetPlayerInfo does.
            case "FirebaseFunction_GetPlayerInfo":
                response = player != null ? new LinkedHashMap<>(player) : null;
                break;
            case "FirebaseFunction_SendReward":
                if (pending != null) {
                    pending.put("activity", pending.get("activity") + ((Number) request.get("reward")).intValue());
                    response = new LinkedHashMap<>(pending);
                }
                break;
            case "FirebaseFunction_ConsumeRewards":
                if (pending != null) {
                    response = new LinkedHashMap<>(pending);
                    pending.replaceAll((kind, count) -> 0);
                }
                break;
        }
        if (response == null) {
            throw error(5, "not-found");
        }
        return Collections.singletonMap("response", response);
    }

    private static Exception error(int code, String message) {
        return new Exception("{\"code\": " + code + ", \"message\": \"" + message + "\"}");
    }
}
