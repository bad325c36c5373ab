package com.renmeno.eam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

/**
 * Reads a file line by line from its end toward its start.
 */
public class ReverseFileReader {
    private RandomAccessFile randomfile;
    private long position;
    
    /**
     * Uses the platform default charset to decode lines.
     */
    private static String encoding = (new InputStreamReader(new ByteArrayInputStream(new byte[0]))).getEncoding();
    
    public ReverseFileReader(File file) throws IOException{
        randomfile=new RandomAccessFile(file,"r"); //File last char
        position=randomfile.length();
        randomfile.seek(position);
        //count pass first \n
        String thisLine = randomfile.readLine();
        // Steps back from the end over trailing bytes until readLine finds data, leaving position
        // on the last byte.
        while(thisLine == null && position > 0)
        {
            position--;
            randomfile.seek(position);
            thisLine = randomfile.readLine();
            randomfile.seek(position);
        }
        // An empty file has no line. A line break at the end ends the last line, so it is
        // stepped over and the first readLine returns that line.
        if(thisLine == null)
            position = -1;
        else if(thisLine.length() == 0)
            readLine();
    }
    
    public String readLine()throws IOException{
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        if(position<0){
            return null;
        }
        
        while(position >= 0){
            randomfile.seek(position);
            int thisCode=randomfile.readByte();
            // A CR/LF pair in either order counts as one line break; both bytes are skipped.
            if(thisCode==13 || thisCode==10){
                // A break at the first byte has nothing before it to pair with.
                int nextCode=-1;
                if(position>0){
                    randomfile.seek(position-1);
                    nextCode=randomfile.readByte();
                }
                if((thisCode==10 && nextCode==13) || (thisCode==13 && nextCode==10)){
                    position--;
                }
                position--;
                break;
            }
            
            bao.write(thisCode);
            position--;
        }
        
        byte in[]=bao.toByteArray();
        
        // Bytes were collected last-first, so they are reversed before decoding; multibyte
        // characters only decode correctly after this reversal.
        return new String(reverse(in),encoding);
    }
    
    private byte[] reverse(byte[] in){
        if(in==null || in.length<2) return in;
        byte out[]=new byte[in.length];
        
        for(int i=0;i<in.length;i++){            
            out[i]=in[in.length-i-1];
        }
        
        return out;
    }
    
    public void close() throws IOException{
        if (randomfile!=null) {
            randomfile.close();
        }
    }
}
