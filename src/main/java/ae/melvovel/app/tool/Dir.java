/*
 * Lists the entries of one directory, or of a whole tree when deep is set, into a list of DirItem
 * at construction time, keeping files, folders or both, optionally filtered by a case-insensitive
 * regex that must match the whole name. The query methods copy matching items into a new Dir and
 * leave this one unchanged. Callers walk the list either with the next()/getItem() cursor or with
 * the iterator. Both share position and nextItem, so mixing them on one Dir moves the same cursor.
 * A static block derives three path strings from the class-path root once, at class load.
 */
package ae.melvovel.app.tool;

import android.annotation.SuppressLint;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 目录文件选择
 */
public class Dir implements Iterable<DirItem> {

	private final static String Root;
	private final static String RootParent;
	private final static String ClassRoot;
	static{
		String[] names;
		StringBuilder buffer;
		String root,rootParent;
		int irootParent,iroot;

		names=URL.decode(Dir.class.getResource("/").getPath()).split("/");
		buffer=new StringBuilder();
		// Segment indexes for Root and its parent. Example: "/a/b/c/" splits to ["","a","b","c"]
		// (split drops trailing empties), so iroot=2 and irootParent=1, giving Root "a",
		// RootParent "" and ClassRoot "a/b/c", all without a leading slash.
		root=rootParent="";iroot=irootParent=names.length-2-(names[names.length-1].length()==0?1:0);irootParent--;
		for(int i=0;i<names.length;i++)
		{
			// Empty segments from leading or doubled slashes are skipped, but they still count
			// toward the index tests.
			if(names[i].length()>0)
			{
				if(i==iroot) root=buffer.toString();
				if(i==irootParent) rootParent=buffer.toString();
				if(buffer.length()>0) buffer.append('/');
				buffer.append(names[i]);
			}
		}
		Root=root;
		RootParent=rootParent;
		ClassRoot=buffer.toString();
	}

	/**
	 * Filled once, in file-system listing order, when the Dir is built, and never re-read from
	 * disk.
	 */
	private ArrayList<DirItem> list;
	private DirItem nextItem;
	/**
	 * Index of the next item to hand out; next() and DirIterator both advance it.
	 */
	private int position;

	private Dir(){
		list=new ArrayList<DirItem>();
		position=0;
	}

	/**构造选择
	 * @param folder 目录
	 * @param exp 过滤
	 * @param useFile 文件
	 * @param useFolder 文件夹
	 * @param deep 子目录
	 */
	public Dir(final String folder,final String exp,boolean useFile,boolean useFolder,boolean deep){
		this();
		Pattern p=null;
		if(exp!=null&&exp.length()>0) p=Pattern.compile(exp,Pattern.CASE_INSENSITIVE);
		getFn(folder,p, useFile, useFolder,this,deep);
	}
	
	public Dir(final String folder,final String exp,boolean deep){
		this(folder,exp,true,false,deep);
	}

	/**构造选择
	 * @param folder 目录
	 * @param exp 过滤
	 */
	public Dir(final String folder,final String exp){
		this(folder,exp,false);
	}

	/**构造选择
	 * @param folder 目录
	 */
	public Dir(final String folder){
		this(folder,null);
	}
	
	//添加
	private void add(DirItem item){
		this.list.add(item);
	}
	
	/**选择扩展名 */
	@SuppressLint("DefaultLocale")
	public Dir queryExt(final String ext){
		String _ext=(ext==null)?"":ext.toLowerCase();
		Dir dir=new Dir();
		for(DirItem item:this.list){
			if(item.IsFile&&item.getExtName().equals(_ext)) dir.add(item);
		}
		return dir;
	}
	
	/**搜索目录 */
	public Dir queryFolder(String exp) {
		return query(exp,false,true);
	}
	
	/**搜索文件 */
	public Dir query(String exp) {
		return query(exp,true,false);
	}

	/**搜索关键字 */
	public Dir query(String exp,boolean useFile,boolean useFolder) {
		Dir dir=new Dir();
		Pattern p=Pattern.compile(exp,Pattern.CASE_INSENSITIVE);
		for(DirItem item:this.list){
			// Drops files when useFile is false and folders when useFolder is false.
			if(item.IsFile?(!useFile):(!useFolder)) continue;
			Matcher m=p.matcher(item.Name);
			if (m.matches())
				dir.add(item);
		}
		return dir;
	}

	/**取得当前项目 */
	public DirItem getItem(){
		// Null until next() or the iterator has returned an item; getName, getFolder, isFile and
		// isFolder need that first.
		return nextItem;
	}

	/**取得当前项目 文件名 */
	public String getName()
	{
		return nextItem.Name;
	}
	
	/**取得当前项目 文件夹 */
	public String getFolder()
	{
		return nextItem.Folder;
	}

	/**是否文件夹 */
	public boolean isFolder()
	{
		return !nextItem.IsFile;
	}
	
	/**是否文件 */
	public boolean isFile()
	{
		return nextItem.IsFile;
	}

	/**取得数量 */
	public int length()
	{
		return list.size();
	}
	
	/** 获取指定项 */
	public DirItem get(int idx){
		return list.get(idx);
	}

	/**向下移动 */
	public boolean next()
	{
		boolean next=false;
		if(position<list.size())
		{
			next=true;
			nextItem=list.get(position++);
		}
		return next;
	}

	/**获取迭代器 */
	@Override
	public Iterator<DirItem> iterator() 
	{
		// Resetting here lets a for-each loop start from the first item even after next() was
		// used.
		position=0;
		return new DirIterator(this);
	}
	
	/**应用目录 */
	public static String getRoot()
	{
		return Root;
	}
	
	public static String getRootParent()
	{
		return RootParent;
	}
	
	/**项目目录 */
	public static String getClassRoot()
	{
		return ClassRoot;
	}
	
	/**取得某目录下所有文件（含子目录）
	 * @param folder 目录
	 * @return selector
	 */
	public static Dir getAll(final String folder){
		Dir dir=new Dir();
		getFn(folder,null,true,true,dir,true);
		return dir;
	}
	
	/**取得某目录下所有文件
	 * @param folder 目录
	 * @return selector
	 */
	public static Dir get(final String folder){
		Dir dir=new Dir();
		getFn(folder,null,true,true,dir,false);
		return dir;
	}
	
	//获取文件
	private static void getFn(
			final String folder,
			Pattern exp,
			boolean useFile,
			boolean useFolder,
			Dir dir,
			boolean deep){
		// Backslashes become slashes, so each stored Folder uses "/" separators.
		String path=folder.replace('\\', '/');
		String[] list=new File(path).list();
		if(list!=null){
			for(final String file:list){
				String newPath=path+"/"+file;
				File f=new File(newPath);
				boolean isFolder=f.isDirectory();
				boolean add=false;
				if(isFolder){
					if(useFolder) add=true;	
				}else{
					if(useFile) add=true;
				}
				// The pattern is tested only against the bare entry name, not against the path.
				if(add&&exp!=null) add=exp.matcher(file).matches();
				if(add) dir.add(new DirItem(file,path,!isFolder));
				// Subfolders are descended even when they failed the filter or folders are
				// excluded, so their contents can still be listed.
				if(isFolder&&deep){
					getFn(newPath, exp, useFile, useFolder, dir, deep);
				}
			}
		}
	}
	
	/**创建文件夹
	 * @param dir 文件夹路径
	 * @throws Throw
	 */
	public static File create(String dir) throws Throw {
		try{
			File file=new File(dir);
			if(!file.exists()){
				// Checking isDirectory after a failed mkdirs accepts a folder that exists by then
				// anyway.
				if(!file.mkdirs()&&!file.isDirectory()){
					throw new Throw("无法创建");
				}
			}else if(!file.isDirectory()){
				throw new Throw("存在相同名称文件");
			}
			return file;
		}catch(Exception e){
			// Every failure, including the Throw raised above, is wrapped again with the folder
			// path in the message.
			throw new Throw("创建文件夹"+'"'+dir+'"'+"失败："+e.getMessage());
		}
	}
	
	/** 重命名文件夹 
	 * @param dir 文件夹路径
	 * @param newName 新名称
	 * @throws Throw
	 */
	public static File rename(String dir,String newName) throws Throw{
		try{
			File file=new File(dir);
			File toFile=new File(Filer.getFolder(dir,true)+"/"+newName);
			if(toFile.exists()){
				throw new Throw("新文件夹已存在");
			}
			if(!file.renameTo(toFile)){
				throw new Throw("无法重命名");
			}
			return toFile;
		}catch(Exception e){
			throw new Throw("重命名文件夹"+'"'+dir+'"'+"到"+'"'+newName+'"'+"失败："+e.getMessage());
		}
	}
	
	//迭代器
	public static class DirIterator implements Iterator<DirItem>  
	{  
		private Dir dir;
		
		private DirIterator(Dir dir)
		{
			this.dir=dir;
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() 
		{
			return dir.position<dir.list.size();
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		@Override
		public DirItem next() 
		{
			return (dir.nextItem=dir.list.get(dir.position++));
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() 
		{
			// Stepping position back removes the item just returned, so the following item is not
			// skipped.
			dir.list.remove(--dir.position);
		}
	}
}
