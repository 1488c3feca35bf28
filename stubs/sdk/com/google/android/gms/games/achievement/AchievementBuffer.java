// Stand-in for Play Games' AchievementBuffer (see com.google.android.gms.games.Games).
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
	private List<Achievement> achievements;

	public AchievementBuffer(List<Achievement> achievements) {
		this.achievements = achievements;
	}

	@Override
	public Iterator<Achievement> iterator() {
		if (achievements == null)
			throw new IllegalStateException("buffer released");
		return achievements.iterator();
	}

	public void release() {
		achievements = null;
	}
}
