/*
 * Example host installer: does the platform installer's part in setting up the content system's
 * databases and nothing more. Usage: install | uninstall | merge SOURCE DESTINATION (docstore names).
 */
import blackboard.cms.xythos.install.XythosDbInstaller;
import blackboard.cms.xythos.module.MergeDocstore;

import com.xythos.storageServer.api.installer.DocstoreInfo;
import com.xythos.storageServer.api.installer.InstallModel;

public final class CmsInstall
{
  private CmsInstall()
  {
  }

  public static void main(String[] p_args) throws Exception
  {
    // With no arguments the command is the empty string, which matches none of the branches below
    // and so reaches the usage message.
    String l_command = p_args.length > 0 ? p_args[0] : "";
    if (l_command.equals("install"))
    {
      new XythosDbInstaller(System.out).installOrUpdate();
    }
    else if (l_command.equals("uninstall"))
    {
      new XythosDbInstaller(System.out).uninstall();
    }
    else if (l_command.equals("merge") && p_args.length == 3)
    {
      // Both names are looked up in the saved install model, source first and then destination. An
      // unknown name ends the run with IllegalArgumentException before merge is called.
      InstallModel l_model = InstallModel.getSavedInstallModel();
      new MergeDocstore(docstore(l_model, p_args[1]), docstore(l_model, p_args[2])).merge();
    }
    else
    {
      System.err.println("Usage: CmsInstall install | uninstall | merge SOURCE DESTINATION");
      // Status 2 marks wrong usage. System.exit ends the process, so the "done" line below is
      // never printed for a bad command.
      System.exit(2);
    }
    System.out.println(l_command + " done.");
  }

  /**
   * Walks the model's docstores in order and returns the first whose name matches, ignoring case,
   * so "BB_DOC" finds "bb_doc". If none matches it throws IllegalArgumentException naming the
   * requested docstore.
   */
  private static DocstoreInfo docstore(InstallModel p_model, String p_name) throws Exception
  {
    for (DocstoreInfo l_docstore : p_model.getDocumentStores())
    {
      if (l_docstore.getDocstoreName().getValue().equalsIgnoreCase(p_name))
      {
        return l_docstore;
      }
    }
    throw new IllegalArgumentException("No docstore " + p_name);
  }
}
