/*
 * Sends queued service pictures and carset pictures to the server on background threads, removing
 * each queue row only once its picture has gone. work uploads both queues, but only when
 * condition() allows it by connection and upload preferences. Upload sends one service's pictures
 * without that check. Each upload or uploadCarset call starts its own thread that walks its list
 * one picture at a time with a fixed pause, so a failed item is logged and stays queued for a
 * later call. getFiles separately lists image files saved on external storage for a service.
 */
package com.evnevel.business;

import android.content.Context;
import android.os.Environment;

import com.evnevel.Global;
import com.evnevel.activities.eficarset.CarsetPicturesActivity;
import com.evnevel.business.eficarset.CarsetPicture;
import com.evnevel.comunication.EfiConfig;
import com.evnevel.utils.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AutoUploadPictures
{
    /**
     * Skips the connection and preference check in condition(). The service id is turned into a
     * string to match the idService column.
     */
    public static void Upload(Context c,int idService)
    {
        try
        {
            final List<PictureToSend> pics = Global.business().localDB.picturesToSend.select("idService", idService + "");

            upload(c,pics);
        }
        catch (Exception e)
        {
            Log.write(c,e);
        }

    }


    public static void work(Context c)
    {
        if (condition())
        {
            try
            {
                List<PictureToSend> pics = Global.business().localDB.picturesToSend.selectAll();


                upload(c,pics);


                List<CarsetPicture> carsetpics = Global.business().localDB.pendientCarsetPictures.selectAll();

                uploadCarset(c,carsetpics);
            }
            catch (Exception e)
            {
                Log.write(c,e);
            }
        }





    }

    /**
     * Returns at once and leaves the work to the new thread. A null or empty list starts no
     * thread.
     */
    private static void upload(final Context c, final List<PictureToSend> pics)
    {
        if (pics != null  && pics.isEmpty() == false )
        {
            Log.write(c,"Autoupload pictures "+pics.size());
            try
            {
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        for (PictureToSend pict : pics)
                        {

                            try
                            {
                                Global.ws().uploadImage(pict.path);
                                // Deleting only after uploadImage returns keeps a picture queued
                                // when its upload throws, so the next run retries it.
                                pict.delete();

                                // The pause is skipped when an upload fails, because the exception
                                // jumps straight to the catch.
                                Thread.sleep(EfiConfig.TIEMPO_ESPERA_SUBIDA_FOTOS);
                            }
                            catch (Exception e)
                            {
                                Log.write(c,"Autoupload service pic: " + e);
                            }
                        }
                    }
                }).start();
            }
            catch (Exception e)
            {
                Log.write(c,e);
            }
        }
    }

    private static void uploadCarset(final Context c, final List<CarsetPicture> pics)
    {
        if (pics != null  && pics.isEmpty() == false )
        {
            try
            {
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        for (CarsetPicture pict : pics)
                        {
                            try
                            {
                                tryToSendCarsetPicture(c,pict);

                                Thread.sleep(EfiConfig.TIEMPO_ESPERA_SUBIDA_FOTOS);
                            }
                            catch (Exception e)
                            {
                                Log.write(c,"Autoupload carset pic: " + e);
                            }
                        }
                    }
                }).start();
            }
            catch (Exception e)
            {
                Log.write(c,"Autoupload carset pic (thread): " + e);
            }
        }
    }


    /**
     * A picture with idService -1 is dropped from the queue unsent. A picture with idHistorico
     * below 0 is kept but not sent. Any other picture is deleted only when the server reply is
     * non-empty, so a null or empty reply leaves it for the next run.
     */
    private static void tryToSendCarsetPicture(Context c, CarsetPicture pict) throws Exception
    {
        if (pict.idService == -1)
        {
            pict.delete();
            return;
        }
        
        if(pict.idHistorico > -1)
        {
        //Intentar
        String response = CarsetPicturesActivity.sendCarsetImage(c,new File(pict.path),pict.path,pict.idService,pict.idHistorico);

        if (response != null && response.isEmpty() == false)
        {
            pict.delete();
        }
        }
    }

    /**
     * Paths of files under external storage /EvneVel/images/<idService> whose names contain
     * an underscore. The list is empty if business is not set up or the folder does not exist.
     * Errors are logged and the list gathered so far is returned.
     */
    public static List<String> getFiles(Context c,int idService)
    {
        List<String> result = new ArrayList<String>();

        if (Global.business() == null) return result;

        try
        {
            String baseDir = Environment.getExternalStorageDirectory().toString();
            File theDir = new File(baseDir + "/EvneVel/images/" + idService);
            if (theDir.exists())
            {
                File[] files = theDir.listFiles();
                for (int y = 0; y < files.length; y++)
                {
                    if (files[y].exists() && files[y].getName().contains("_"))
                    {
                        result.add(files[y].getPath());
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.write(c,e);
        }
        return result;

    }


    /**
     * Allows uploads only while connected. The always-upload preference is enough on its own;
     * otherwise both a Wi-Fi connection and the Wi-Fi preference are needed. For example, being
     * connected on mobile data with only the Wi-Fi option set gives false.
     */
    public static boolean condition()
    {
        boolean response = false;

        if (Global.business().isConnected())
        {
            //Si siempre
            if (Global.instance.preferences.isPhotoUploadAlways())
            {
                response = true;
            }
            //Si solo por wifi, comprobamos la opcion  y que seamos wifi
            else
            {
                if (Global.business().isConnectedByWifi() && Global.instance.preferences.isPhotoUploadWifi())
                {
                    response = true;
                }
            }
        }
        return response;
    }
}
