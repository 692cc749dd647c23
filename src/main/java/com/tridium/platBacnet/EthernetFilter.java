package com.tridium.platBacnet;

public enum EthernetFilter
{


    BACNET,
    PROFINET,
    UNKNOWN;

    /**
     * Gets EthernetFilter by String arguments provided.
     *
     * @param argument String value
     * @return the EthernetFilter based on String argument given.
     */
    public static EthernetFilter getEthernetFrameType(String argument)
    {
        // A null argument throws NullPointerException. Only the spellings listed here are
        // recognised; anything else becomes UNKNOWN.
        switch (argument)
        {
            case "PROFINET":
            case "profinet":
                return PROFINET;
            case "bacnet":
            case "BACnet":
            case "BACNET":
                return BACNET;
            case "UNKNOWN":
            default:
                return UNKNOWN;
        }
    }

    /**
     * EtherType byte offsets, without and with a VLAN tag.
     */
    private static final int ETHERTYPE_FIRST = 12;
    private static final int ETHERTYPE_SECOND = 13;
    private static final int ETHERTYPE_FIRST_VLAN = 16;
    private static final int ETHERTYPE_SECOND_VLAN = 17;

    /**
     * BPF String to filter PROFINET frames.
     */
    private static final String PROFINET_BPF = "(ether[12]==0x88 and ether[13]==0x92) or ((ether[12]==0x81 and ether[13]==0x00) and (ether[16]==0x88 and ether[17]==0x92))";

    private static final int BACNET_DSAP = EthernetConst.DSAP_OFFSET;
    private static final int BACNET_SSAP = EthernetConst.SSAP_OFFSET;
    /**
     * Evaluates to "ether[14]==0x82 and ether[15]==0x82", matching the DSAP and SSAP bytes.
     */
    private static final String BACNET_BPF = "ether[" + BACNET_DSAP + "]==0x82 and ether[" + BACNET_SSAP + "]==0x82";

    private static final int MIN_ETHERNET_FRAME_SIZE = 60; // minimum ethernet frame size without vlan tag
    private static final int MAX_ETHERNET_FRAME_SIZE = 1514; // maximum ethernet frame size without vlan tag
    private static final int VLAN_TAG_LENGTH = 4;

    /**
     * @param localMacAddress byte array MacAddress to be filtered out
     * @param filterLocal     to determine if filtering of localMacAddress is needed
     */
    public final String getBPF(byte[] localMacAddress, boolean filterLocal)
    {
        String bpf;
        switch (this)
        {
            case BACNET:
                bpf = BACNET_BPF;
                break;
            case PROFINET:
                bpf = PROFINET_BPF;
                break;
            default:
                // UNKNOWN has no filter, so opening an adapter with it fails here.
                throw new IllegalArgumentException("filter is missing!");
        }

        StringBuilder sb = new StringBuilder(bpf);
        if (filterLocal)
        {
            // Appends the six address bytes joined by colons; the trailing colon is removed below.
            sb.append(" and !(ether src ");
            for (byte macAddressByte : localMacAddress)
            {
                sb.append(NpsdkUtil.byteToHexString(macAddressByte)).append(":");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Sets EtherType to packet based on the type.
     * Handles also EtherTypes with VLANs.
     *
     * @param packet to be processed
     */
    public final void prepareFrame(byte[] packet)
    {
        // The length check runs first, so bytes 12-13 are read only from frames of at least 60
        // bytes. A VLAN tag (0x81 0x00 at 12-13) raises the limit from 1514 to 1518.
        if (packet == null || packet.length < MIN_ETHERNET_FRAME_SIZE || packet.length > MAX_ETHERNET_FRAME_SIZE
                + (packet[ETHERTYPE_FIRST] == (byte) 0x81 && packet[ETHERTYPE_SECOND] == (byte) 0x00 ? VLAN_TAG_LENGTH : 0))
        {
            throw new IllegalArgumentException("Ethernet Frame must be at least: " + MIN_ETHERNET_FRAME_SIZE + " and less than: " + MAX_ETHERNET_FRAME_SIZE + " (plus " + VLAN_TAG_LENGTH + " with a VLAN tag)");
        }

        switch (this)
        {
            case BACNET:
                // Only the DSAP and SSAP bytes are written; the length field at 12-13 must already
                // be set by the caller.
                packet[BACNET_DSAP] = (byte) 0x82;
                packet[BACNET_SSAP] = (byte) 0x82;
                break;
            case PROFINET:
                if (packet[ETHERTYPE_FIRST] == (byte) 0x81 && packet[ETHERTYPE_SECOND] == (byte) 0x00)//check for a VLAN tag
                {
                    packet[ETHERTYPE_FIRST_VLAN] = (byte) 0x88;
                    packet[ETHERTYPE_SECOND_VLAN] = (byte) 0x92;
                }
                else
                {
                    packet[ETHERTYPE_FIRST] = (byte) 0x88;
                    packet[ETHERTYPE_SECOND] = (byte) 0x92;
                }
                break;
            default:
                throw new IllegalArgumentException("filter is missing prepareFrame logic!");
        }
    }

}
