// Stand-in for Play Games' AchievementsClient (see Games).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.util.Map;

public class AchievementsClient {
	/** The games service's status for an achievement id that the game doesn't have. */
	static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;

	private final GoogleSignInAccount account;

	AchievementsClient(GoogleSignInAccount account) {
		this.account = account;
	}

	public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
		if (account == null)
			return Games.signInRequired();
		return Tasks.forResult(Games.buffer(Games.achievements(account.getId())));
	}

	public Task<Boolean> incrementImmediate(String id, int numSteps) {
		if (account == null)
			return Games.signInRequired();
		JSONObject def = Games.find("achievements", id);
		if (def == null || !def.has("totalSteps"))
			return Tasks.forException(new ApiException(new Status(STATUS_ACHIEVEMENT_UNKNOWN)));
		Map<String, Integer> done = Games.progress(account.getId());
		int before = done.containsKey(id) ? done.get(id) : 0;
		int total = def.optInt("totalSteps");
		done.put(id, Math.min(total, before + numSteps));
		return Tasks.forResult(before < total && before + numSteps >= total);
	}

	public Task<Void> unlockImmediate(String id) {
		if (account == null)
			return Games.signInRequired();
		JSONObject def = Games.find("achievements", id);
		if (def == null)
			return Tasks.forException(new ApiException(new Status(STATUS_ACHIEVEMENT_UNKNOWN)));
		Games.progress(account.getId()).put(id, def.optInt("totalSteps", 1));
		return Tasks.forResult(null);
	}

	public Task<Intent> getAchievementsIntent() {
		if (account == null)
			return Games.signInRequired();
		return Tasks.forResult(Games.screen("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
	}
}
