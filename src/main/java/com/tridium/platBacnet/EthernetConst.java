/*
 * Holds the frame sizes and byte offsets shared by the adapter and the filter. The adapter pads
 * outgoing frames up to MIN_ETHER_LENGTH and reads the length field at LLC_LENGTH_OFFSET to strip
 * padding, and the filter builds its BPF from the DSAP and SSAP offsets.
 */
package com.tridium.platBacnet;

public interface EthernetConst
{
    public static final int MAX_ETHER_LENGTH = 1514;
    /**
     * Shorter frames are padded before sending and dropped when received.
     */
    public static final int MIN_ETHER_LENGTH = 60;

    public static final int MAC_LAYER_HEADER_LENGTH = 14;
    public static final int ETHER_ADDR_LENGTH = 6;
    public static final int ETHER_TYPE_LENGTH = 2;
    public static final int ETHER_FCS_LENGTH = 4;

    public static final int ETHER_LENGTH_HIGH_BYTE = 12;
    public static final int ETHER_LENGTH_LOW_BYTE = 13;

    public static final int ETHER_VLAN_TAG_OFFSET_0 = 12;
    public static final int ETHER_VLAN_TAG_OFFSET_1 = 13;
    public static final int ETHER_VLAN_TAG_OFFSET_2 = 14;
    public static final int ETHER_VLAN_TAG_OFFSET_3 = 15;

    public static final int MAX_802_3_LENGTH = 1500;

    public static final int BACNET_LSAP_CODE = 0x82;
    public static final int BACNET_SSAP_CODE = 0x82;
    public static final int LLC_CONTROL_CODE = 0x03;
    public static final int LLC_HEADER_LENGTH = 3;

    /**
     * 1500 minus the 3-byte LLC header gives 1497, and the APDU limit below subtracts 21 more,
     * giving 1476.
     */
    public static final int MAX_NPDU_LENGTH = MAX_802_3_LENGTH - LLC_HEADER_LENGTH;
    public static final int DEFAULT_MAX_APDU_LENGTH_ACCEPTED = MAX_NPDU_LENGTH - 21;

    /**
     * The offsets chain from the length field: 12, then DSAP 14, SSAP 15, control 16 and NPDU 17.
     */
    public static final int LLC_LENGTH_OFFSET = ETHER_LENGTH_HIGH_BYTE;
    public static final int DSAP_OFFSET = LLC_LENGTH_OFFSET + ETHER_TYPE_LENGTH;
    public static final int SSAP_OFFSET = DSAP_OFFSET + 1;
    public static final int LLC_CONTROL_OFFSET = SSAP_OFFSET + 1;
    public static final int NPDU_OFFSET = LLC_CONTROL_OFFSET + 1;


    static final byte[] BCAST_MAC_ADDRESS = {(byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255};
    static final byte[] UNINITIALIZED_MAC_ADDRESS = {0, 0, 0, 0, 0, 0};


}
