package kd.isc.kem.form.plugin.home.util;

import kd.bos.context.RequestContext;
import kd.bos.url.UrlService;

public class KemCardUtil {
    /**
     * 卡片直角图标
     */
    public static String buildPictureUrl(String pictureName){
        // The host name "localhost" in the domain URL is swapped for the caller's login IP, so a
        // browser on another machine gets a reachable image address.
        String url= UrlService.getDomainContextUrl().replace("localhost", RequestContext.get().getLoginIP())+"/kingdee/kem/kem_images/";
        return url+pictureName+".png";
    }
}
