/*
 * Deploys environment definitions from an XML file and spreads them to the cluster. coordinate
 * reads the file, rejects invalid environment sets, encrypts password values, can write an
 * encrypted copy next to the file, and saves the resulting text under the session's auth name. It
 * then runs a DEPLOY ENVIRONMENTS statement with an empty path through a NodesDistributor, while
 * executeLocal only reloads environments through InterfacesManager. Running the command needs the
 * DEPLOY_ENVIRONMENTS permission.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.FabricEncryption.FabricEncryption;
import com.jaltenor.cdbms.NodeDistributorParams;
import com.jaltenor.cdbms.NodesDistributor;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.XMLUtil;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.FabricDistributedCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DeployEnvironmentsCommand extends FabricDistributedCommand<CommandDefinition.DEPLOY_ENVIRONMENTS> {
    private static final Log log = Log.a(DeployEnvironmentsCommand.class);

    @Override
    protected FabricResult executeLocal(FabricSession session, StatementParams<CommandDefinition.DEPLOY_ENVIRONMENTS> statementParams) throws Exception {
        // Reads no file; reloading is the only local step.
        InterfacesManager.getInstance().reloadEnvironments();
        return FabricResult.ZERO_ROWS_AFFECTED;
    }

    @Override
    protected FabricResult coordinate(FabricSession session, StatementParams<CommandDefinition.DEPLOY_ENVIRONMENTS> statementParams) throws Exception {
        String pathToFile = statementParams.first().string(CommandDefinition.DEPLOY_ENVIRONMENTS.FILE_PATH);
        String saveEncryptedFileStr = statementParams.first().string(CommandDefinition.DEPLOY_ENVIRONMENTS.SAVE_ENCRYPTED_FILE);
        // An empty SAVE_ENCRYPTED_FILE value means true; any other value goes through
        // ParamConvertor.toBool.
        boolean saveEncryptedFile = Util.isEmpty(saveEncryptedFileStr) ? true : ParamConvertor.toBool(saveEncryptedFileStr);

        // The path text is resolved with Util.dynamicString before it is turned into a Path.
        Path path = Paths.get(Util.dynamicString(pathToFile));

        // Files.notExists is false when existence cannot be determined, so such a path passes and
        // fails later when it is read.
        if (!Util.isEmpty(pathToFile) && !Files.notExists(path)) {
            // set data
            File xmlFile = path.toFile();
            // The original text is kept so the encrypted result can be compared with it.
            String fileData = Utils.readFileContent(xmlFile);
            // validate data
            validateDeployEnvironmentsData(xmlFile, null);
            // encrypt password(s)
            String fileDataEncrypted = encryptPasswordsInXml(fileData);
            // The encrypted copy is written only when encryption changed the text.
            if (saveEncryptedFile && !fileData.equals(fileDataEncrypted)) {
                trySaveEncryptedPasswordsFile(fileDataEncrypted, xmlFile.getPath());
            }
            // save environments data
            InterfacesManager.getInstance().saveEnvironmentsData(session.authName(), fileDataEncrypted);
            // handle in cluster
            try (NodesDistributor distributor = new NodesDistributor(session, new NodeDistributorParams(true))){
                // The distributed statement carries an empty file path.
                distributor.execute("DEPLOY ENVIRONMENTS FROM FILE ''");
            }
            log.info("END of deploy environments");
            return FabricResult.ONE_ROW_AFFECTED;
        } else {
            throw new IllegalArgumentException("Deploy environments - file '" + path + "' does not exist");
        }
    }

    /**
     * A null environment means the currently active one. The file may not define "_dev", and the
     * active environment must be in the file unless it is "_dev"; for example, active "prod" with
     * a file defining only "test" is rejected.
     */
    private void validateDeployEnvironmentsData(File file, String environmentToSetAsActive) throws IOException, SQLException {
        environmentToSetAsActive = environmentToSetAsActive == null ? InterfacesManager.getInstance().getActiveEnvironment() : environmentToSetAsActive;
        Set<String> environments = InterfacesManager.getInstance().getEnvironmentsFromFile(file);
        if (environments.contains("_dev")) {
            throw new IllegalArgumentException("Illegal environment name: _dev");
        }
        if (!environmentToSetAsActive.equals("_dev") && !environments.contains(environmentToSetAsActive)) {
            throw new IllegalArgumentException(String.format("Can't delete active environment '%s'", environmentToSetAsActive));
        }
    }

    /**
     * Parses the text, drops disabled environment and interface elements, and hides each non-empty
     * password in place. When no password text changed, the original text is returned as is, so
     * the removals made by filter are discarded too.
     */
    private String encryptPasswordsInXml(String fileData) throws Exception {
        boolean changed = false;
        try {
            InputSource is = new InputSource();
            Document doc;
            try (StringReader reader = new StringReader(fileData)) {
                is.setCharacterStream(reader);
                doc = XMLUtil.documentBuilder().parse(is);
            }

            filter(doc, "Environment", "DbInterface", "GenericInterface");

            XPath xpath = XPathFactory.newInstance().newXPath();
            // Selects every element whose name attribute is "Password" and takes its first
            // descendant Value element as the password.
            NodeList nodes = (NodeList) xpath.evaluate("//*[(@name='Password')]", doc, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node passNode = ((Element) nodes.item(i)).getElementsByTagName("Value").item(0);
                if (passNode != null) {
                    String password = passNode.getTextContent();
                    if (Util.isEmpty(password)) {
                        passNode.setTextContent(password);
                    } else {
                        String encPassword = FabricEncryption.hide(password);
                        // The changed flag is set only when hide returns text that differs from
                        // the input.
                        if (!Objects.equals(encPassword, password)) {
                            changed = true;
                            passNode.setTextContent(encPassword);
                        }
                    }
                }
            }

            // A second pass hides the text of dbPasswordEncrypted elements the same way.
            nodes = doc.getElementsByTagName("dbPasswordEncrypted");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node passNode = nodes.item(i);
                if (passNode != null) {
                    String password = passNode.getTextContent();
                    if (Util.isEmpty(password)) {
                        passNode.setTextContent(password);
                    } else {
                        String encPassword = FabricEncryption.hide(password);
                        if (!Objects.equals(encPassword, password)) {
                            changed = true;
                            passNode.setTextContent(encPassword);
                        }
                    }
                }
            }
            String encFileData = Utils.convertXmlNodeToString(doc);
            return changed ? encFileData : fileData;
        } catch (Exception e) {
            log.error("Failed to encrypt password in the deployed file!", e);
            throw e;
        }
    }


    /**
     * The NodeList from getElementsByTagName is live, so it is walked from the end; removing while
     * walking forward would shift later items down and skip some. An element is removed only when
     * the attribute chosen by Util.def from "enabled" and "active" equals "false", ignoring case.
     */
    private static void filter(Document doc, String... elements) {
        for (String e : elements) {
            NodeList nodes = doc.getElementsByTagName(e);
            for (int i = nodes.getLength() - 1; i >= 0; i--) {
                Element elm = (Element) nodes.item(i);
                Node n = Util.def(elm.getAttributes().getNamedItem("enabled"), elm.getAttributes().getNamedItem("active"));
                if (n != null && "false".equalsIgnoreCase(n.getNodeValue())) {
                    elm.getParentNode().removeChild(elm);
                }
            }
        }
        doc.normalize();
    }

    private void trySaveEncryptedPasswordsFile(String fileDataEncrypted, String originalXmlFilePath) {
        // For example /a/envs.xml is saved as /a/envs_encrypted.xml, replacing any existing file.
        String newFilename = FilenameUtils.getFullPath(originalXmlFilePath) + FilenameUtils.getBaseName(originalXmlFilePath) + "_encrypted." + FilenameUtils.getExtension(originalXmlFilePath);
        try {
            new File(newFilename).delete();
            FileUtils.writeStringToFile(new File(newFilename), fileDataEncrypted, "UTF-8");
            log.info("File with encrypted password was saved as '{}'", newFilename);
        } catch (Exception e) {
            log.error(String.format("Failed to save encrypted passwords file as '%s'", newFilename), e);
        }
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return EnumSet.of(PermissionActions.DEPLOY_ENVIRONMENTS);
    }
}
