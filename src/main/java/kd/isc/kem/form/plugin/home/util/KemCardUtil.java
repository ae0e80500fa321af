package kd.isc.kem.form.plugin.home.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import kd.bos.url.UrlService;

public class KemCardUtil {
    /**
     * 卡片直角图标
     */
    public static String buildPictureUrl(String pictureName){
        // The host name "localhost" in the domain URL is swapped for this server's own address, so a
        // browser on another machine gets a reachable image address.
        String host;
        try {
            host = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        String url= UrlService.getDomainContextUrl().replace("localhost", host)+"/kingdee/kem/kem_images/";
        return url+pictureName+".png";
    }
}
