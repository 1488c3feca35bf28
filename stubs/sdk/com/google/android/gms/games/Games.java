// Stand-in for Google Play Games services (com.google.android.gms.games, v1 client API; not served
// by a registry). The games service holds each player's achievements and leaderboard scores in
// memory; the achievements and leaderboards are the game's, from the resource /games-config.json.
// Players are the accounts signed in with the served Play services sign-in client; without one
// every call fails with SIGN_IN_REQUIRED. Its screens are intents that nothing on the phone shows.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public final class Games {
	static final String PACKAGE = "com.google.android.play.games";

	/** Per player: achievement id to steps done (an unlocked standard achievement has 1). */
	private static final Map<String, Map<String, Integer>> progress = new HashMap<>();
	/** Per player: leaderboard id to best score. */
	private static final Map<String, Map<String, Long>> scores = new HashMap<>();

	private Games() {
	}

	public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
		return new PlayersClient(account);
	}

	public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
		return new AchievementsClient(account);
	}

	public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
		return new LeaderboardsClient(account);
	}

	static <T> Task<T> signInRequired() {
		return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
	}

	static Intent screen(String action) {
		return new Intent(action).setPackage(PACKAGE);
	}

	static JSONArray config(String key) {
		try (InputStream in = Games.class.getResourceAsStream("/games-config.json")) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray(key);
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	static JSONObject find(String key, String id) {
		JSONArray all = config(key);
		for (int i = 0; i < all.length(); i++)
			if (all.optJSONObject(i).optString("id").equals(id))
				return all.optJSONObject(i);
		return null;
	}

	static synchronized Map<String, Integer> progress(String playerId) {
		if (!progress.containsKey(playerId))
			progress.put(playerId, new HashMap<String, Integer>());
		return progress.get(playerId);
	}

	static synchronized Map<String, Long> scores(String playerId) {
		if (!scores.containsKey(playerId))
			scores.put(playerId, new HashMap<String, Long>());
		return scores.get(playerId);
	}

	static List<Achievement> achievements(String playerId) {
		List<Achievement> list = new ArrayList<>();
		JSONArray all = config("achievements");
		for (int i = 0; i < all.length(); i++) {
			final JSONObject def = all.optJSONObject(i);
			Integer done = progress(playerId).get(def.optString("id"));
			final int steps = done == null ? 0 : done;
			final int total = def.optInt("totalSteps", 1);
			list.add(new Achievement() {
				public String getAchievementId() {
					return def.optString("id");
				}

				public String getName() {
					return def.optString("name");
				}

				public int getType() {
					return def.has("totalSteps") ? TYPE_INCREMENTAL : TYPE_STANDARD;
				}

				public int getState() {
					return steps >= total ? STATE_UNLOCKED : def.optBoolean("hidden") ? STATE_HIDDEN : STATE_REVEALED;
				}

				public int getCurrentSteps() {
					return steps;
				}

				public int getTotalSteps() {
					return total;
				}
			});
		}
		return list;
	}

	static Player player(final GoogleSignInAccount account) {
		return new Player() {
			public String getDisplayName() {
				return account.getDisplayName();
			}

			public String getPlayerId() {
				return account.getId();
			}

			public boolean hasIconImage() {
				return account.getPhotoUrl() != null;
			}

			public Uri getIconImageUri() {
				return account.getPhotoUrl();
			}

			public boolean hasHiResImage() {
				return false;
			}

			public Uri getHiResImageUri() {
				return null;
			}
		};
	}

	static AnnotatedData<AchievementBuffer> buffer(List<Achievement> list) {
		return new AnnotatedData<>(new AchievementBuffer(list));
	}

	static ScoreSubmissionData submitted(String leaderboardId, String playerId) {
		return new ScoreSubmissionData(leaderboardId, playerId);
	}
}
