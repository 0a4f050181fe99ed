/*
 * Maps a content type to its loader: 26 and 27 both get an AudioBookLoader, and any other type
 * gets null.
 */
package album.download;

public class DownloadTaskFactory {

    //创建资源加载器
    public static AlbumLoader createLoader(int type,int id){
        switch (type){
            case 26:
            case 27:
                return new AudioBookLoader(type, id);
        }
        return null;
    }
}
