/*
 * Shows the DLC notice screen over a given parent screen. Each of the three entry points asks
 * DlcNoticeRuntime for a config in its own way and opens the screen only when that config is
 * non-null. Each one returns whether the screen was opened.
 */
package com.selladex.dlc_manager.client.notice;

import com.selladex.dlc_manager.client.screen.DlcNoticeScreen;
import com.selladex.dlc_manager.core.DlcNoticeConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class DlcNoticeManager {

	/**
	 * 是否应该展示标题界面公告
	 */
	public static boolean showFromTitle(Screen parentScreen) {

		DlcNoticeConfig config = DlcNoticeRuntime.consumeTitleNoticeConfig();

		// openNotice always returns true, so the result depends only on whether the runtime
		// supplied a config. A null config leaves the current screen untouched.
		if (config != null && openNotice(parentScreen, config)) {

			return true;
		}

		return false;
	}

	/**
	 * 是否应该展示管理器公告
	 */
	public static boolean tryShowFromManager(Screen parentScreen) {

		DlcNoticeConfig config = DlcNoticeRuntime.consumeManagerNoticeConfig();

		if (config != null && openNotice(parentScreen, config)) {

			return true;
		}

		return false;
	}

	/**
	 * 强制展示公告界面
	 */
	public static boolean forceShow(Screen parentScreen) {

		DlcNoticeConfig config = DlcNoticeRuntime.forceNoticeConfig();

		if (config != null && openNotice(parentScreen, config)) {

			return true;
		}

		return false;
	}

	/**
	 * 是否启用公告服务
	 */
	public static boolean isNoticeEnabled() {

		return DlcNoticeRuntime.isNoticeEnabled();
	}

	/**
	 * 打开公告通知界面
	 */
	private static boolean openNotice(Screen parentScreen, DlcNoticeConfig config) {

		// The new DlcNoticeScreen keeps parentScreen and the config it is given.
		Minecraft.m_91087_().m_91152_(new DlcNoticeScreen(parentScreen, config));
		
		return true;
	}
}
