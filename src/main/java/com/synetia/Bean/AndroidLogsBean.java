/*
 * Holds one stored log row. The constructor takes every column except the id, which setId fills in
 * afterwards. The getters hand the values back. Only the id has a setter, so the other fields keep
 * the values they were built with.
 */
package com.synetia.Bean;

/**
 * One stored Android log row, as DatabaseHelper reads it back for upload.
 */
public class AndroidLogsBean {
    /**
     * Stays 0 until setId is called, because the constructor does not take it.
     */
    private int id;
    private int company_id;
    private int device_id;
    private int slave_device_id;
    private int major;
    private int minor;
    private String mac;
    private String type;
    private String created;

    /**
     * Arguments follow the column order the getters expose: company, device, slave device, major,
     * minor, MAC, type and created.
     */
    public AndroidLogsBean(int company_id, int device_id, int slave_device_id, int major, int minor, String mac, String type, String created) {
        this.company_id = company_id;
        this.device_id = device_id;
        this.slave_device_id = slave_device_id;
        this.major = major;
        this.minor = minor;
        this.mac = mac;
        this.type = type;
        this.created = created;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCompany_id() {
        return company_id;
    }

    public int getDevice_id() {
        return device_id;
    }

    public int getSlave_device_id() {
        return slave_device_id;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getMac() {
        return mac;
    }

    public String getType() {
        return type;
    }

    public String getCreated() {
        return created;
    }
}
