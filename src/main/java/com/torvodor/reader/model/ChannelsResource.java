package com.torvodor.reader.model;

import ch.halarious.core.HalResource;

/**
 * HAL resource type that ChannelSvc hands to the REST builder for channel lists.
 */
public class ChannelsResource implements HalResource {


}
