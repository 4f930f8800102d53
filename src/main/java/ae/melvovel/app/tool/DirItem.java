package ae.melvovel.app.tool;

import java.io.File;

/**
 * 目录文件项
 */
public class DirItem {
	
	/**文件名 */
	public final String Name;
	
	/**文件夹 */
	public final String Folder;
	
	/**是否文件 */
	public final Boolean IsFile;
	
	private String path;
	private String ext;

	/**目录项
	 * @param name 文件名
	 * @param folder 文件夹
	 * @param isFile 是否文件
	 */
	public DirItem(String name,String folder,boolean isFile){
		Name=name;
		Folder=folder;
		IsFile=isFile;
	}
	
	/**取得路径 */
	public String getPath()
	{
		// Built once and cached. The parts are joined with '/'.
		if(path==null) path=Folder+"/"+Name;
		return path;
	}
	
	/**取得文件扩展名 */
	public String getExtName(){
		String ext;
		if(this.IsFile){
			// Computed once per file and cached. Folders always give "".
			if(this.ext==null) this.ext=Filer.getExtName(this.Name);
			ext=this.ext;
		}else{
			ext="";
		}
		return ext;
	}
	
	/**取得文件 */
	public File getFile(){
		return new File(getPath());
	}
}
