/*
 * Indexed list of channels; register returns the slot a channel takes, and channelAt looks a slot
 * up.
 */
package com.milerio.stdio.connection;

import java.util.ArrayList;

public class ChannelRegistry {

	private ArrayList<Channel> channels;

	public ChannelRegistry() {
		channels = new ArrayList<Channel>();
	}

	public int register(Channel channel) {
		return (channels.add(channel)) ? (channels.size() - 1) : (-1);
	}

	public Channel channelAt(int port) {
		Channel channel = null;
		// An index at or past the end yields null; a negative index reaches get, which throws.
		if (port < channels.size()) {
			channel = channels.get(port);
		}
		return channel;
	}

}
