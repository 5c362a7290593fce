/*
 * Reads a raw resource as text, line by line, with the platform default charset, appending '\n'
 * after each line. The result therefore always ends with a newline unless the resource is empty.
 */
package com.dalnolin.mediakit.util2;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ResourceUtil {
    public static String readRawResource(Resources res, int id) {
        BufferedReader br = new BufferedReader(new InputStreamReader(res.openRawResource(id)));
        StringBuilder result = new StringBuilder();
        try {
            String nextLine;
            while ((nextLine = br.readLine()) != null) {
                result.append(nextLine);
                result.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }
}
