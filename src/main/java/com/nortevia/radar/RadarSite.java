/*
 * Describes one radar site and looks sites up in the sites.txt and sitelocations.txt assets. Each
 * lookup reopens and rereads an asset: findById, findByName and findNearest scan loadSites(null),
 * and findNearest also calls getLocation per site, which rescans the locations file. The context
 * is MainActivity.currentActivity when set, else the static appContext stored by the widget
 * provider. Read failures are logged and give an empty list or null.
 */
package com.nortevia.radar;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.nortevia.radar.activities.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class RadarSite {

    /**
     * Product code passed into image URLs; every site starts with the same value.
     */
    public String product = "N0R";
    public static Context appContext;
    public String region = null;
    public String name;
    public String id;

    /**
     * Returns the site nearest the point, falling back to the first listed site when no location
     * resolves or, in desperate mode, every site lies within 5000 m; null only for an empty list.
     */
    public static RadarSite findNearest(double latitude, double longitude, boolean isDesperate){
        RadarSite closestSite = null;
        double currentDistance = Double.MAX_VALUE;
        ArrayList<RadarSite> sites = loadSites(null);
        if (sites.size() == 0){
            RadarUtils.logDebug("No local sites found? infos.size() was zero.", MainActivity.currentActivity);
        }


        for (RadarSite site : sites) {
            if (closestSite == null){
                closestSite = site;
            }

            // A site with no location line is never compared but can still be the returned
            // fallback.
            GeoPoint point = site.getLocation();
            if (point != null){
                float distance = distanceMeters(point.latitude, point.longitude, latitude, longitude);

                // When isDesperate is set, sites within 5000 m are skipped
                if (!(distance > 5000) && isDesperate){
                    continue;
                }

                // Strict less-than keeps the earlier site on a tie.
                if (distance < currentDistance){
                    currentDistance = distance;
                    closestSite = site;
                }
            }
        }

        return closestSite;
    }

    /**
     * Haversine central angle times the earth radius in miles, then 1609.34 m per mile; e.g. one
     * degree of latitude gives about 111,196 m.
     */
    private static float distanceMeters(double lat1, double lng1, double lat2, double lng2) {

        double earthRadiusMiles = 3958.75;
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = c * earthRadiusMiles * 1609.34;

        return (float) dist;
    }

    public static RadarSite findByName(String name){
        return findSite(name, 1);
    }

    /**
     * Type 0 matches ids and 1 matches names, exact and case-sensitive; the first match in file
     * order wins, and no match or another type logs and returns null.
     */
    public static RadarSite findSite(String input, int inputType){
        ArrayList<RadarSite> sites = loadSites(null);
        RadarSite site = null;
        for (int i=0; i<sites.size(); i++) {
            site = sites.get(i);
            if (inputType == 0 && site.id.equals(input)) {
                return site;
            }

            if (inputType == 1 && site.name.equals(input)) {
                return site;
            }
        }

        RadarUtils.logDebug("Failure to construct a RadarInfo from string <"+input+"> of type <"+inputType, MainActivity.currentActivity);
        return null;
    }

    public static RadarSite findById(String id){
        return findSite(id, 0);
    }

    /**
     * Lines containing xx are region headers whose id is the text after the first two characters;
     * other lines are name|id under the latest header. A null regionId keeps every site, else only
     * sites under an equal header; e.g. xxR1 then Alpha|A1 yields name Alpha, id A1, region R1.
     */
    public static ArrayList<RadarSite> loadSites(String regionId){
        Context context = MainActivity.currentActivity;
        if (context == null){
            context = RadarSite.appContext;
        }

        if (context == null){
            RadarUtils.logDebug("RadarInfo.context IS NULL!!!!", MainActivity.currentActivity);
        }

        ArrayList<RadarSite> infos = new ArrayList<>();
        try {
            // Thrown so a missing context takes the same logged, empty-list path as a read
            // failure.
            if (context == null){
                throw new NullPointerException(" 'context' was null");
            }
            AssetManager assets = context.getAssets();
            if (assets == null){
                RadarUtils.logDebug("[:HEY:] AssetManager was null.", MainActivity.currentActivity);
                throw new NullPointerException("AssetManager was null.");
            }
            InputStream ims = assets.open("sites.txt");
            InputStreamReader inputStreamReader = new InputStreamReader(ims);
            BufferedReader br = new BufferedReader(inputStreamReader);
            String line;
            String currentRegion = "";

            while (true) {
                line = br.readLine();
                if (line == null){
                    break;
                }

                // contains, not startsWith, so xx anywhere in a line marks it as a header.
                if (line.contains("xx")){
                    currentRegion = line.substring(2);
                    continue;
                }

                if (regionId != null && !regionId.equals(currentRegion)){
                    continue;
                }

                RadarSite info = new RadarSite();
                // A line without | makes index 1 throw an exception that neither catch below
                // handles.
                String[] splitter = line.split("\\|");
                info.name = splitter[0];
                info.id = splitter[1];
                info.region = currentRegion;
                infos.add(info);
            }
            br.close();
        } catch (IOException e) {
            RadarUtils.logDebug("[:HEY:] IOException: "+e, MainActivity.currentActivity);
        } catch (NullPointerException e){
            RadarUtils.logDebug("[:HEY:] Null: "+e, MainActivity.currentActivity);
        }

        return infos;
    }

    public static ArrayList<CharSequence> getSiteNames(String regionId){
        ArrayList<RadarSite> infos = loadSites(regionId);
        ArrayList<CharSequence> names = new ArrayList<>();
        for (int i=0; i<infos.size(); i++) {
            names.add(infos.get(i).name);
        }

        return names;
    }

    /**
     * Returns the coordinates from the first id:lat,lng line whose part before the colon equals
     * this id; no match, or an IO or null failure, gives null, while an unparsable number throws
     * to the caller.
     */
    public GeoPoint getLocation(){
        Context context = MainActivity.currentActivity;
        // There is no explicit check here; a null context surfaces as the NullPointerException
        // caught below.
        if (context == null){
            context = appContext;
        }

        try {
            AssetManager assets = context.getAssets();
            InputStream ims = assets.open("sitelocations.txt");
            InputStreamReader inputStreamReader = new InputStreamReader(ims);
            BufferedReader br = new BufferedReader(inputStreamReader);
            String line;

            while (true){
                line = br.readLine();
                if (line == null){
                    break;
                }

                String[] splitter = line.split(":");
                String siteName = splitter[0];
                if (siteName.equals(id)){
                    String latLng = splitter[1];
                    String[] splitLatLng = latLng.split(",");
                    double latitude = Double.parseDouble(splitLatLng[0]);
                    double longitude = Double.parseDouble(splitLatLng[1]);
                    br.close();
                    return new GeoPoint(latitude, longitude);
                }
            }
            br.close();
        } catch (IOException e) {
            RadarUtils.logRadar("[:HEY:] GetLocation IO oddity: "+e.toString());
        } catch (NullPointerException e){
            RadarUtils.logRadar("[:HEY:] GetLocation null oddity: "+e.toString());

        }

        return null;
    }
}
