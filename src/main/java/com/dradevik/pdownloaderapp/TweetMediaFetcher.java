/*
 * Looks up one tweet by its status id through twitter4j with application-only authentication. It
 * collects the tweet's text, media URLs and MP4 video URLs into a LinkBundle. extractStatusId
 * turns a tweet link into the id that fetchTweetMedia expects. The result lists are instance
 * fields, so each call on the same object appends to them and adds one more bundle to the returned
 * list.
 */
package com.dradevik.pdownloaderapp;

import util.StringUtils;
import android.os.StrictMode;

import java.util.ArrayList;

import twitter4j.ExtendedMediaEntity;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.OAuth2Token;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

class TweetMediaFetcher {

    private ArrayList<String> videoUrls = new ArrayList<>();
    private ArrayList<String> imageUrls = new ArrayList<>();
    private ArrayList<LinkBundle> tweets = new ArrayList<>();

    private String tweetText;
    private Twitter twitter;
    private OAuth2Token oAuth2Token;



    /**
     * Any URL without "twitter.com" gives an empty string. Otherwise the pattern's first group is
     * the text after "status/" up to an optional query, so ".../status/123?s=20" gives "123".
     */
    static String extractStatusId(String url){
        if (url.contains("twitter.com")){
            return StringUtils.extractFirst(url, "status\\/((.+?))(\\?.+?)?$");
        }else {
            return "";
        }
    }

    ArrayList<LinkBundle> fetchTweetMedia(String statusId){

        // permitAll lets the network calls below run on the calling thread, the main thread
        // included, without StrictMode stopping them.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        ConfigurationBuilder builder_one = new ConfigurationBuilder();
        builder_one.setOAuthConsumerKey("YOUR_CONSUMER_KEY").setOAuthConsumerSecret("YOUR_CONSUMER_SECRET").
                setApplicationOnlyAuthEnabled(true);
        try {
            Configuration configuration = builder_one.build();
            TwitterFactory tFactory = new TwitterFactory(configuration);
            Twitter tw = tFactory.getInstance();
            // This asks for an application-only bearer token. On failure oAuth2Token keeps its old
            // value, which is null on a new object, and the else branch below is taken.
            oAuth2Token = tw.getOAuth2Token();
        } catch (TwitterException e) {
            e.printStackTrace();
        }

        if (oAuth2Token != null){
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey("YOUR_CONSUMER_KEY").setOAuthConsumerSecret("YOUR_CONSUMER_SECRET").
                    setOAuth2AccessToken(oAuth2Token.getAccessToken()).setOAuth2TokenType(oAuth2Token.getTokenType()).setApplicationOnlyAuthEnabled(true);

            Configuration configuration = builder.build();
            TwitterFactory tFactory = new TwitterFactory(configuration);
            twitter = tFactory.getInstance();

        }else {
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey("YOUR_CONSUMER_KEY").setOAuthConsumerSecret("YOUR_CONSUMER_SECRET")
                    .setApplicationOnlyAuthEnabled(true);

            Configuration configuration = builder.build();
            TwitterFactory tFactory = new TwitterFactory(configuration);
            twitter = tFactory.getInstance();
            // Without a token, the client is built from the consumer key and secret alone and asks
            // for a token itself. Any failure here is swallowed, and the lookup below still runs.
            try {
                twitter.getOAuth2Token();
            } catch (TwitterException e) {
                e.printStackTrace();
            }catch (Exception ex){
            }
        }

        try {
            // statusId must be decimal digits, because parseLong throws NumberFormatException
            // otherwise and the catch below takes only TwitterException.
            Status status = twitter.showStatus(Long.parseLong(statusId));

            if (status != null){

                if (status.getText() != null){
                    tweetText = status.getText();
                }
                // Each media entity adds its HTTPS media URL to the image list. Each of its video
                // variants whose content type mentions mp4 adds its URL to the video list.
                for (ExtendedMediaEntity extendedMediaEntity : status.getExtendedMediaEntities()){
                    if (extendedMediaEntity.getMediaURLHttps()!= null){
                        imageUrls.add(extendedMediaEntity.getMediaURLHttps());
                    }
                    for (ExtendedMediaEntity.Variant variant : extendedMediaEntity.getVideoVariants()){
                        if (variant.getContentType().toLowerCase().contains("mp4")){
                            videoUrls.add(variant.getUrl());
                        }
                    }
                }
            }

        } catch (TwitterException ignore) {
        }
        // A bundle is added even when the lookup failed; on a new object it then has empty lists
        // and a null text.
        LinkBundle tweetBundle = new LinkBundle(imageUrls, videoUrls, tweetText);
        tweets.add(tweetBundle);
        return tweets;
    }
}
