// Stand-in for Play Games' LeaderboardsClient (see Games).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class LeaderboardsClient {
	/** The games service's status for a leaderboard id that the game doesn't have. */
	static final int STATUS_LEADERBOARD_UNKNOWN = 3002;

	private final GoogleSignInAccount account;

	LeaderboardsClient(GoogleSignInAccount account) {
		this.account = account;
	}

	public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
		if (account == null)
			return Games.signInRequired();
		if (Games.find("leaderboards", leaderboardId) == null)
			return Tasks.forException(new ApiException(new Status(STATUS_LEADERBOARD_UNKNOWN)));
		Map<String, Long> best = Games.scores(account.getId());
		if (!best.containsKey(leaderboardId) || best.get(leaderboardId) < score)
			best.put(leaderboardId, score);
		return Tasks.forResult(Games.submitted(leaderboardId, account.getId()));
	}

	public Task<Intent> getAllLeaderboardsIntent() {
		if (account == null)
			return Games.signInRequired();
		return Tasks.forResult(Games.screen("com.google.android.gms.games.VIEW_LEADERBOARDS"));
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId) {
		if (account == null)
			return Games.signInRequired();
		if (Games.find("leaderboards", leaderboardId) == null)
			return Tasks.forException(new ApiException(new Status(STATUS_LEADERBOARD_UNKNOWN)));
		return Tasks.forResult(Games.screen("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
			.putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId));
	}
}
