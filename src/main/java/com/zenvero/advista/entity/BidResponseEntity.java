/*
 * Plain data holders for one bid response: top-level status and identifiers, a list of ads and
 * blocks for budget and slot data. Each ad carries tracking URL lists, a logo, button interaction
 * data and creative material. There is no logic; every field is public and mutable and keeps its
 * Java default (0, 0.0, false or null) until something assigns it, so readers must handle null
 * nested objects and lists.
 */
package com.zenvero.advista.entity;

import java.util.ArrayList;

public class BidResponseEntity {

    public int code;    //响应码
    public String message;   //响应消息
    public String requestId; //请求ID (回传)
    /**
     * Separate from SlotDataBean.token; no code here links the two fields.
     */
    public String token;
    /**
     * A null list and an empty list are different states; nothing here initializes it.
     */
    public ArrayList<AdsBean> ads;   //广告数组
    public BudgetDataBean budgetData; //预算信息
    public SlotDataBean slotData; //广告位信息

    public static class AdsBean {
        public int adType;  //广告类型
        public double price; //广告价格
        public TracksBean tracks;       //跟踪链接
        public LogoInfoBean logoInfo;   //追投标识
        public BtnInteractionInfoBean btnInteraction;       //按钮交互信息
        public MaterialBean material;       //素材

        public static class BtnInteractionInfoBean {
            public int interactionType;
            public String url;
            public String text;
            // 日志用: deeplink = text, ldp = url, ldpType = interactionType
            public String deeplink;
            public String ldp;
            public int ldpType;
        }

        /**
         * Each list holds URL strings for one kind of event and may be null independently of the
         * others.
         */
        public static class TracksBean {
            public ArrayList<String> clickTracks; //点击跟踪链接
            public ArrayList<String> impressionTracks; //展示跟踪链接
            public ArrayList<String> closeTracks;
            public ArrayList<String> downloadTracks;
            public ArrayList<String> deeplinkSuccessUrls; //深链唤起成功跟踪链接
            public ArrayList<String> deeplinkFailUrls; //深链唤起失败跟踪链接
        }

        public static class LogoInfoBean {
            /** 
             * 广告来源
             */
            public String name;
            /** 
             * 追投标识图片
             */
            public LogoImageBean logoImage;

            /**
             * Nested one level, so a logo is reached as logoInfo.logoImage.url, with a possible
             * null at each step.
             */
            public static class LogoImageBean {
                /** 
                 * Logo URL
                 */
                public String url;
            }
        }

        /**
         * images and videos are independent lists; materialType is a plain int with no constants
         * defined in this class.
         */
        public static class MaterialBean {
            /** 
             * 物料类型
             */
            public int materialType;
            /** 
             * 标题
             */
            public String title;
            /** 
             * 描述
             */
            public String description;
            /** 
             * 图片
             */
            public ArrayList<ImagesBean> images;
            /** 
             * 视频素材
             */
            public ArrayList<VideosBean> videos;

            public static class ImagesBean {
                /** 
                 * 图片URL
                 */
                public String url;
                /** 
                 * 宽
                 */
                public int width;
                /** 
                 * 高
                 */
                public int height;
            }

            /**
             * A video's cover is its own object, reached as videos.get(i).coverImage.url.
             */
            public static class VideosBean {
                /** 
                 * 视频URL
                 */
                public String url;
                /** 
                 * 视频封面
                 */
                public CoverImageBean coverImage;

                public static class CoverImageBean {
                    public String url;
                }
            }
        }

    }

    public static class BudgetDataBean {
        /**
         * An int, unlike the double price fields elsewhere in this response.
         */
        public int dailyBudget; //日预算
    }

    /**
     * Flat bag of slot settings with no behavior; its double, int, boolean and String fields
     * default to 0.0, 0, false and null.
     */
    public static class SlotDataBean {
        public double ctr;
        public int duration;
        public long timestamp;
        public double bidPrice;
        public double maxPrice;
        public double bidFloor;
        public double visible;
        public int score;
        public boolean enabled;
        public double settlePrice;
        public String token;
        public int priority;
        public int style;
        public int refreshInterval;
        public int quality;
        public String templateId;
        public int sortOrder;
        public boolean clickable;
        public double floorPrice;
        public int rank;
        public boolean skippable;
        public int width;
        public double minPrice;
        public int position;
        public double ecpm;
        public double budgetSpent;
        public int adType;
        public int height;
        public boolean closeable;
        public double budgetLimit;
        public boolean autoPlay;
        public int maxCount;
        public boolean muted;
        public String title;
        public boolean isDestroy;
        public int clickArea;
        public int groupFilterId;
        public ArrayList<CtrClickCountUpperLimitItem> ctrClickItems;

        /**
         * Pairs one int limit with a list of boxed Long values, whose elements may therefore be
         * null.
         */
        public static class CtrClickCountUpperLimitItem {
            /**
             * ctr/点击量上限
             */
            public int limit;
            public ArrayList<Long> limitRecords;
        }
    }
}
