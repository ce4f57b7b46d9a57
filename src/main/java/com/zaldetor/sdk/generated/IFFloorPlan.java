/*
 * Describes a floor plan image, the four geographic corners it is pinned to, and a sromku Polygon
 * built from those corners for point-in-polygon tests. The corner setters only store their values,
 * except setSouthWest, which also rebuilds polygon from all four corners as they stand at that
 * moment. Callers must therefore set the north-east, north-west and south-east corners first and
 * the south-west corner last; otherwise the polygon holds stale or zero corners. The corner
 * getters build a new LatLng on each call.
 */
package com.zaldetor.sdk.generated;

import com.google.android.gms.maps.model.LatLng;
import com.sromku.polygon.Point;
import com.sromku.polygon.Polygon;

public class IFFloorPlan {
    public int floorId;
    public int planId;
    public String name;
    public String label;
    /**
     * fileWidth and fileHeight give the image size as stored; no unit is enforced here.
     */
    public int fileWidth;
    public int fileHeight;
    public double swlat;
    public double swlng;
    public double selat;
    public double selng;
    public double nwlat;
    public double nwlng;
    public double nelat;
    public double nelng;
    public String mapId;
    /**
     * file and filePath are separate strings: file is written by setFile and filePath by setPath.
     */
    public String file;
    public String filePath;
    /**
     * Null until setSouthWest runs; it is not updated when any other corner changes afterwards.
     */
    public Polygon polygon;

    public void setPath(String _path){
        this.filePath = _path;
    }

    public String getFilePath(){
        return this.filePath;
    }

    public void setFloorId(int id){
        this.floorId = id;
    }

    public void setMapId(String s){
        this.mapId = s;
    }

    public String getMapId(){
        return this.mapId;
    }

    public void setPlanId(int id){
        this.planId = id;
    }

    public void setName(String s){
        this.name = s;
    }

    public void setFile(String s){
        this.file = s;
    }

    public void setLabel(String l){
        this.label = l;
    }

    public void setFileWidth(int x){
        this.fileWidth = x;
    }

    public void setFileHeight(int y){
        this.fileHeight = y;
    }

    public void setSouthWest(double latitude, double longitude){this.swlat = latitude; this.swlng = longitude;


        // Vertices go in the order NE, NW, SW, SE, with latitude as the first and longitude as the
        // second Point coordinate. For example, if setSouthWest(1, 2) is the only corner setter
        // called so far, the polygon is (0,0), (0,0), (1,2), (0,0).
        Polygon.Builder polygonBuilder = new Polygon.Builder();
        polygonBuilder.addVertex(new Point(nelat, nelng));
        polygonBuilder.addVertex(new Point(nwlat, nwlng));
        polygonBuilder.addVertex(new Point(swlat, swlng));
        polygonBuilder.addVertex(new Point(selat, selng));
        polygon = polygonBuilder.build();

    }

    public void setSouthEast(double latitude, double longitude){this.selat = latitude; this.selng = longitude;}

    public void setNorthWest(double latitude, double longitude){this.nwlat = latitude; this.nwlng = longitude;}

    public void setNorthEast(double latitude, double longitude){
        this.nelat = latitude; this.nelng = longitude;
    }

    public int getFloorId(){return this.floorId;}
    public int getPlanId(){return this.planId;}
    public String getFile(){return this.file;}
    public String getName(){return this.name;}
    public String getLabel(){return this.label;}
    public int getFileWidth(){return this.fileWidth;}
    public int getFileHeight(){return this.fileHeight;}
    /**
     * LatLng clamps latitude to [-90, 90] and wraps longitude into [-180, 180), so out-of-range
     * stored corners come back adjusted.
     */
    public LatLng getSouthWest(){return new LatLng(swlat, swlng);}
    public LatLng getSouthEast(){return new LatLng(selat, selng);}
    public LatLng getNorthEast(){return new LatLng(nelat, nelng);}
    public LatLng getNorthWest(){return new LatLng(nwlat, nwlng);}
}
