/*
 * Holds two pieces of per-download UI state: a selected-for-deletion flag and an action state
 * meant to be ACTION_PAUSE or ACTION_RESUME, though the setter accepts any int.
 */
package cn.bratatro.drabevia.video;

public class VideoControlHolder {
	public static final int ACTION_PAUSE = 0;
	public static final int ACTION_RESUME = 1;
	
	
	private boolean isVideoSelectDeleted;
	private int videoActionState;    // 0 : 暂停  1: 恢复
	
	public boolean isVideoSelectDeleted() {
		return isVideoSelectDeleted;
	}
	
	public void setVideoSelectDeleted(boolean isVideoSelectDeleted) {
		this.isVideoSelectDeleted = isVideoSelectDeleted;
	}
	
	public int getVideoActionState() {
		return videoActionState;
	}
	
	public void setVideoActionState(int videoActionState) {
		this.videoActionState = videoActionState;
	}
	
	
	
}
