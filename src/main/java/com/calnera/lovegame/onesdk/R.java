package com.calnera.lovegame.onesdk;

public final class R {
	public static final class attr {
	}
	public static final class drawable {
		/**  Action bar icon for next/forward actions.
      */
		public static final int ic_action_next_item=0x7f020000;
		/**  Action bar icon for previous/reverse actions.
      */
		public static final int ic_action_previous_item=0x7f020001;
		/**  Action bar icon for remove actions.
      */
		public static final int ic_action_remove=0x7f020002;
		public static final int screen=0x7f020003;
	}
	public static final class mipmap {
		public static final int icon=0x7f030000;
	}
	public static final class string {
		public static final int LobbyChannelName=0x7f050000;
		public static final int LobbyContentRealm=0x7f050001;
		public static final int LobbySiteName=0x7f050002;
		public static final int activity_name=0x7f050003;
		public static final int app_name=0x7f050004;
		public static final int launcher_name=0x7f050005;
	}
	public static final class xml {
		public static final int config=0x7f040000;
	}
}
