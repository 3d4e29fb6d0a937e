/*
 * Holds the province, city and city code found for one IP address, plus a last time. The address
 * is fixed at construction, and the other fields stay null or 0 until set.
 */
package kb.model;

public class IpLocation {
    private String ip;
    private String province;
    private String city;
    private String cityCode;
    private long lastTime;

    public IpLocation(String ip) {
        this.ip = ip;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}
